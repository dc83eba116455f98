/*
 * Builds a native Android form from a JSON definition and handles its steps, checks and
 * submission. render reads the "fields" array, builds one input per field through addField and
 * sorts the inputs into panels. A POST form that qualifies becomes a wizard with three input
 * panels and a fourth review step. compactSkills and addInvoiceRepeater then adjust the layout for
 * particular actions. showStep controls which panel is visible and what the buttons do,
 * validateStage checks required inputs, and send passes the collected fields to the activity.
 */
package ir.valleto.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state of one rendered form. fields keeps every input in creation order, and stages
 * groups the same Field objects by wizard panel.
 */
final class NativeForm {
    final KarbaladActivity activity;
    final JSONObject definition;
    final ArrayList<MainActivity.Field> fields = new ArrayList<>();
    /**
     * Runs parallel to panels: stages.get(i) holds the fields drawn inside panels.get(i), and
     * validateStage checks them by that index.
     */
    final ArrayList<ArrayList<MainActivity.Field>> stages = new ArrayList<>();
    final ArrayList<LinearLayout> panels = new ArrayList<>();
    /**
     * Collects the definition's buttons whose type is "submit". If there are none, one default
     * button is added so the form can always be sent.
     */
    final ArrayList<JSONObject> submits = new ArrayList<>();
    /**
     * action comes from the field named "action". step runs from 0 to 3 in a wizard, where 3 is
     * the review step. dirty becomes true on any user edit, check or file pick.
     */
    String action = ""; int step=0; boolean wizard=false; boolean dirty=false; TextView progress; ProgressBar progressBar; LinearLayout review; LinearLayout box;LinearLayout controls;

    /**
     * Only stores its arguments; no views exist until render is called.
     */
    NativeForm(KarbaladActivity a, JSONObject d){ activity=a; definition=d; }

    /**
     * The steps run in a fixed order. action and the visible count must be known before wizard is
     * decided, panels must exist before fields are placed, compactSkills needs every field, and
     * showStep needs controls.
     */
    void render(LinearLayout root) {
        JSONArray fieldsJson=definition.optJSONArray("fields");
        if(fieldsJson==null) return;
        // Counts the non-hidden fields and captures the action value in a single pass. If several
        // fields are named "action", the last one wins.
        int visible=0; for(int i=0;i<fieldsJson.length();i++){ JSONObject f=fieldsJson.optJSONObject(i); if(f!=null){ if(f.optString("name").equals("action")) action=f.optString("value"); if(!f.optString("type").equals("hidden")) visible++; } }
        boolean post=definition.optString("method").equals("POST");
        // A wizard needs a POST form that is an order or specialist registration, or that has more
        // than 8 visible fields. Invoice actions are never wizards, so a POST form with 9 visible
        // fields and action "login" becomes a wizard.
        wizard=post && (action.equals("create_order")||action.equals("register_specialist")||visible>8) && !action.startsWith("kw_invoice");
        int total=wizard?3:1;
        // A wizard gets three panels and a plain form gets one, so panel indexes 1 and 2 only
        // exist when wizard is true.
        for(int i=0;i<total;i++){ stages.add(new ArrayList<>()); LinearLayout panel=activity.column(); panels.add(panel); }
        box = activity.column();
        box.setPadding(activity.dp(16),activity.dp(14),activity.dp(16),activity.dp(16));box.setBackground(activity.outlined());
        root.addView(box,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));activity.gap(root,18);
        // The form registers itself as the activity's active form only in wizard mode. The
        // progress text and bar are added above the panels.
        if(wizard){activity.activeForm=this;progress=activity.text("",13,0xffee741f);box.addView(progress);progressBar=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);progressBar.setMax(100);progressBar.setProgressTintList(ColorStateList.valueOf(0xffee741f));progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(0xffffeada));box.addView(progressBar,new LinearLayout.LayoutParams(MATCH_PARENT,activity.dp(4)));activity.gap(box,18);}
        int fieldOrder=0;
        // Hidden fields always go to stage 0 and do not move fieldOrder forward. Because of this,
        // stageFor's even split counts only visible fields.
        for(int i=0;i<fieldsJson.length();i++){ JSONObject f=fieldsJson.optJSONObject(i); if(f==null)continue; int s=0; if(!f.optString("type").equals("hidden")&&wizard){ s=stageFor(f,fieldOrder,visible); fieldOrder++; } MainActivity.Field field=addField(f,panels.get(s)); fields.add(field); stages.get(s).add(field); }
        // compactSkills must run after every field exists but before the panels are attached,
        // because it moves service checkboxes out of their parents.
        compactSkills(); for(LinearLayout panel:panels) box.addView(panel);
        if(action.equals("kw_invoice")){ addInvoiceRepeater("service",fieldsJson); addInvoiceRepeater("material",fieldsJson); }
        if(wizard){ review=activity.column(); box.addView(review);} controls=activity.column(); box.addView(controls);
        JSONArray buttons=definition.optJSONArray("buttons");
        // The fallback button takes its label from the Persian string and has no other properties.
        if(buttons!=null) for(int i=0;i<buttons.length();i++){ JSONObject b=buttons.optJSONObject(i); if(b!=null&&b.optString("type").equals("submit")) submits.add(b);} if(submits.isEmpty()) try{submits.add(new JSONObject().put("label","ادامه").put("type","submit"));}catch(Exception ignored){}
        showStep();
    }

    /**
     * Named fields are assigned first: service choices go to stage 1, order basics or identity
     * fields go to 0, and files go to 2. Any other field falls back to an even split by its
     * visible position.
     */
    int stageFor(JSONObject f,int order,int visible){
        String n=f.optString("name"),t=f.optString("type");
        if("service_ids[]".equals(n))return 1;
        if(action.equals("create_order")){
            if(Arrays.asList("service_id","title","city","specialist_id","broadcast").contains(n))return 0;
            return t.equals("file")?2:1;
        }
        if(t.equals("file"))return 2;
        if(Arrays.asList("name","first_name","last_name","national_id","phone","birth_date","father_name","city").contains(n))return 0;
        // The split uses chunks of (visible+2)/3 fields. For visible=10 the chunk is 4, so
        // positions 0–3 go to stage 0, 4–7 to stage 1 and 8–9 to stage 2. Math.min keeps the
        // result at most 2, and Math.max avoids dividing by zero.
        return Math.min(2,order/Math.max(1,(visible+2)/3));
    }

    /**
     * Adds the label and input for one field to container c and returns its Field. The caller adds
     * that Field to fields and stages.
     */
    MainActivity.Field addField(JSONObject f,LinearLayout c){
        // A hidden field that PersianDatePicker recognises is turned into a visible text input.
        String type=f.optString("type").equals("hidden") && PersianDatePicker.matches(f) ? "text" : f.optString("type"),name=f.optString("name"),label=f.optString("label"),value=f.optString("value");
        if(type.equals("hidden"))return new MainActivity.Field(f,null);
        // The changed type is written back into the definition. validateStage and buildReview then
        // treat the field as text instead of skipping it as hidden.
        if(!type.equals(f.optString("type"))){try{f.put("type",type);}catch(Exception ignored){}}
        if(PersianDatePicker.birth(f)){label="تاریخ تولد شمسی";try{f.put("label",label);}catch(Exception ignored){}}
        // Checkboxes and radios show their label as their own text, so only other types get a
        // separate label. Required fields get " *" added to the label.
        if(!type.equals("checkbox")&&!type.equals("radio"))c.addView(activity.text(label+(f.optBoolean("required")?" *":""),13,0xff1d2634));
        View input;
        // The last option whose value equals the field value is preselected. For service_id, an
        // option whose label matches activity.selectedService is also chosen. If nothing matches,
        // the first option is selected.
        if(type.equals("select")){Spinner s=new Spinner(activity);JSONArray opts=f.optJSONArray("options");ArrayList<String> labels=new ArrayList<>();int selected=0;if(opts!=null)for(int i=0;i<opts.length();i++){JSONObject o=opts.optJSONObject(i);if(o!=null){labels.add(o.optString("label"));if(value.equals(o.optString("value"))||(name.equals("service_id")&&!activity.selectedService.isEmpty()&&activity.selectedService.equals(o.optString("label"))))selected=i;}}ArrayAdapter<String>a=new ArrayAdapter<>(activity,android.R.layout.simple_spinner_item,labels);a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);s.setAdapter(a);s.setSelection(selected);s.setBackground(activity.round(0xfff5f6f8,12));s.setPadding(activity.dp(10),activity.dp(10),activity.dp(10),activity.dp(10));input=s;}
        else if(type.equals("checkbox")||type.equals("radio")){CheckBox cb=new CheckBox(activity);cb.setText(label);cb.setTextSize(13);cb.setTypeface(activity.font);cb.setButtonTintList(ColorStateList.valueOf(0xffee741f));cb.setChecked(f.optBoolean("checked"));cb.setOnCheckedChangeListener((b,checked)->{dirty=true;if(type.equals("radio")&&checked)for(MainActivity.Field x:fields)if(x.view instanceof CheckBox&&x.view!=cb&&x.definition.optString("name").equals(name))((CheckBox)x.view).setChecked(false);});input=cb;}
        else if(type.equals("file")){TextView b=activity.pill("انتخاب عکس یا فایل",false,()->{ });MainActivity.Field field=new MainActivity.Field(f,b);b.setOnClickListener(v->{activity.selecting=field;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);String accept=f.optString("accept");i.setType(accept.contains("video")?"video/*":"*/*");if(!accept.contains("video"))i.putExtra(Intent.EXTRA_MIME_TYPES,accept.contains("pdf")?new String[]{"image/jpeg","image/png","image/webp","application/pdf"}:new String[]{"image/jpeg","image/png","image/webp"});i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,f.optBoolean("multiple"));try{activity.startActivityForResult(i,42);dirty=true;}catch(Exception e){android.widget.Toast.makeText(activity,"انتخاب‌گر فایل در دسترس نیست",android.widget.Toast.LENGTH_LONG).show();}});c.addView(b,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));c.addView(activity.text("فایل‌ها فقط با زدن دکمه ثبت به سامانه فرستاده می‌شوند.",11,0xff707783));activity.gap(c,14);return field;}
        else{EditText e=new EditText(activity);e.setTextSize(15);e.setTypeface(activity.font);e.setTextColor(0xff1d2634);e.setSingleLine(!type.equals("textarea"));e.setPadding(activity.dp(12),activity.dp(12),activity.dp(12),activity.dp(12));e.setBackground(activity.round(0xfff4f5f7,12));if(type.equals("textarea")){e.setMinLines(3);e.setGravity(Gravity.TOP|Gravity.RIGHT);}if(type.equals("password"))e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);else if(type.equals("tel")||name.equals("phone"))e.setInputType(InputType.TYPE_CLASS_PHONE);else if(type.equals("number")||Arrays.asList("otp","national_id","postal_code","minimum_fee","experience_years").contains(name))e.setInputType(InputType.TYPE_CLASS_NUMBER);e.setText(name.equals("city")&&value.isEmpty()?activity.city:value);if(name.equals("birth_date"))e.setHint("مثال: ۱۳۷۰-۰۱-۰۱");int max=f.optInt("maxlength",0);if(max>0)e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){dirty=true;}public void afterTextChanged(Editable s){}});if(PersianDatePicker.matches(f))PersianDatePicker.bind(activity,f,e);input=e;}
        // This shared tail runs for every type except hidden and file, which return earlier.
        MainActivity.Field field=new MainActivity.Field(f,input);c.addView(input,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // Only the amount field of a wallet top-up gets money formatting, and the definition is
        // marked with "money" so other code can see it.
        if(input instanceof EditText && "wallet_topup".equals(action) && "amount".equals(name)){try{f.put("money",true);}catch(Exception ignored){}MoneyText.bind((EditText)input,c,activity);}
        activity.gap(c,14);return field;
    }

    /**
     * Counts the checked service checkboxes. The cast works because compactSkills only adds Fields
     * whose view is a CheckBox.
     */
    int serviceCount(){int n=0;for(MainActivity.Field f:serviceChoices)if(((CheckBox)f.view).isChecked())n++;return n;}
    /**
     * Filled once by compactSkills and read later by serviceCount and validateStage.
     */
    final ArrayList<MainActivity.Field>serviceChoices=new ArrayList<>();
    // Replaces the individual service checkboxes with a single multi-choice picker
    void compactSkills(){for(MainActivity.Field f:fields)if(f.definition.optString("name").equals("service_ids[]")&&f.view instanceof CheckBox)serviceChoices.add(f);if(serviceChoices.isEmpty())return;for(MainActivity.Field f:serviceChoices){ViewGroup p=(ViewGroup)f.view.getParent();if(p==null)continue;int i=p.indexOfChild(f.view)+1;if(i<p.getChildCount()){View next=p.getChildAt(i);if(!(next instanceof TextView||next instanceof ViewGroup))p.removeView(next);}p.removeView(f.view);}LinearLayout host=panels.get(wizard?1:0);TextView picker=activity.pill("انتخاب عنوان تخصص • حداکثر ۷ خدمت",true,()->{});EditText[] title={null};if(action.equals("register_specialist"))for(MainActivity.Field f:fields)if(f.definition.optString("name").equals("title")&&f.view instanceof EditText){title[0]=(EditText)f.view;title[0].setFocusable(false);title[0].setCursorVisible(false);title[0].setHint("انتخاب عنوان تخصص • حداکثر ۷ خدمت");}
        // Redraws the picker caption with the selected count in Persian digits. When a title field
        // exists, it also copies the selected labels into it, joined by a Persian comma, and
        // clears its error.
        Runnable label=()->{ArrayList<String>names=new ArrayList<>();for(MainActivity.Field f:serviceChoices)if(((CheckBox)f.view).isChecked())names.add(f.definition.optString("label"));picker.setText(names.isEmpty()?"انتخاب عنوان تخصص • حداکثر ۷ خدمت":activity.digitsFa(String.valueOf(names.size()))+" از ۷ خدمت • ویرایش");if(title[0]!=null){title[0].setText(TextUtils.join("، ",names));title[0].setError(null);}};
        // Builds the dialog from a fresh snapshot of the checkbox states, so reopening it always
        // shows the current selection.
        Runnable choose=()->{String[]items=new String[serviceChoices.size()];boolean[]checked=new boolean[serviceChoices.size()];for(int i=0;i<items.length;i++){items[i]=serviceChoices.get(i).definition.optString("label");checked[i]=((CheckBox)serviceChoices.get(i).view).isChecked();}
            // Checking an item when 7 are already checked undoes the tick in the dialog and
            // returns, so the CheckBox does not change; unchecking is always allowed. The
            // checkboxes were removed from the layout but stay in fields, so their state still
            // counts in validation and submission.
            new android.app.AlertDialog.Builder(activity).setTitle("عنوان تخصص؛ حداکثر ۷ خدمت").setMultiChoiceItems(items,checked,(dialog,which,ok)->{if(ok&&serviceCount()>=7){((android.app.AlertDialog)dialog).getListView().setItemChecked(which,false);android.widget.Toast.makeText(activity,"حداکثر ۷ خدمت را می‌توانید انتخاب کنید",android.widget.Toast.LENGTH_SHORT).show();return;}((CheckBox)serviceChoices.get(which).view).setChecked(ok);dirty=true;label.run();}).setPositiveButton("تأیید",(dialog,which)->label.run()).show();
        };
        // The picker and the read-only title field both open the same dialog. label.run() sets the
        // caption at the start. The picker goes to the end of panel 1 in a wizard, otherwise panel
        // 0.
        picker.setOnClickListener(v->choose.run());if(title[0]!=null)title[0].setOnClickListener(v->choose.run());label.run();host.addView(picker);activity.gap(host,14);}

    /**
     * Finds the kind_name[] and kind_amount[] definitions to use as templates, and adds no button
     * if either one is missing. Each tap copies both templates with an empty value and appends
     * them under the button in panel 0 and stage 0. Taps stop working once fields holds more than
     * 130 entries.
     */
    void addInvoiceRepeater(String kind,JSONArray array){JSONObject name=null,amount=null;for(int i=0;i<array.length();i++){JSONObject f=array.optJSONObject(i);if(f!=null&&f.optString("name").equals(kind+"_name[]"))name=f;if(f!=null&&f.optString("name").equals(kind+"_amount[]"))amount=f;}if(name==null||amount==null)return;LinearLayout c=panels.get(0);JSONObject nameT=name,amountT=amount;c.addView(activity.pill(kind.equals("service")?"+ افزودن ردیف اجرت":"+ افزودن ردیف لوازم",true,()->{if(fields.size()>130){android.widget.Toast.makeText(activity,"تعداد ردیف‌ها بیش از حد مجاز است",android.widget.Toast.LENGTH_LONG).show();return;}try{JSONObject nf=new JSONObject(nameT.toString()).put("value","");JSONObject af=new JSONObject(amountT.toString()).put("value","");MainActivity.Field nv=addField(nf,c);MainActivity.Field av=addField(af,c);fields.add(nv);fields.add(av);stages.get(0).add(nv);stages.get(0).add(av);dirty=true;}catch(Exception ignored){}}));activity.gap(c,12);}

    /**
     * Stops at the first failure, shows a toast and returns false.
     */
    boolean validateStage(int n){
        // The 1–7 service rule applies in a specialist registration to stage 1 or to any stage
        // that contains the title field. With 0 or 8 services checked, the stage fails.
        if(action.equals("register_specialist")&&!serviceChoices.isEmpty()&&(n==1||stages.get(n).stream().anyMatch(x->x.definition.optString("name").equals("title")))&&(serviceCount()<1||serviceCount()>7)){android.widget.Toast.makeText(activity,"بین ۱ تا ۷ عنوان خدماتی را انتخاب کنید",android.widget.Toast.LENGTH_LONG).show();return false;}
        // Only required, non-hidden fields are checked. Text must be non-blank after trimming, and
        // the text input also gets an error mark and focus. A spinner's selected option must have
        // a non-empty value. A radio passes if any checkbox with the same name is checked. A file
        // field needs at least one chosen file.
        for(MainActivity.Field field:stages.get(n)){if(!field.definition.optBoolean("required")) continue; String type=field.definition.optString("type"); if(type.equals("hidden")) continue; boolean ok=true; if(field.view instanceof EditText){EditText e=(EditText)field.view;ok=!e.getText().toString().trim().isEmpty();if(!ok){e.setError("این بخش را تکمیل کن");e.requestFocus();}} else if(field.view instanceof Spinner){int i=((Spinner)field.view).getSelectedItemPosition();JSONObject o=field.definition.optJSONArray("options").optJSONObject(i);ok=o!=null&&!o.optString("value").isEmpty();} else if(field.view instanceof CheckBox){ok=((CheckBox)field.view).isChecked();if(type.equals("radio"))for(MainActivity.Field x:fields)if(x.view instanceof CheckBox&&x.definition.optString("name").equals(field.definition.optString("name"))&&((CheckBox)x.view).isChecked())ok=true;} else if(type.equals("file"))ok=!field.files.isEmpty();if(!ok){android.widget.Toast.makeText(activity,"«"+field.definition.optString("label")+"» را تکمیل کن",android.widget.Toast.LENGTH_SHORT).show();return false;}}
        return true;
    }

    // Step 3 is the review page shown after the three input panels
    void showStep() {
        // In a wizard only the panel whose index equals step is shown, so step 3 hides all three
        // panels and leaves just the review.
        for(int i=0;i<panels.size();i++)panels.get(i).setVisibility(!wizard||i==step?View.VISIBLE:View.GONE);
        controls.removeAllViews();
        // Step 3 uses the fourth progress label, and the bar grows by 25 per step. The review is
        // rebuilt each time step 3 is shown, so edits made after going back appear in it.
        if(wizard){progress.setText(new String[]{"۱ از ۴ • اطلاعات اصلی","۲ از ۴ • جزئیات","۳ از ۴ • اطلاعات تکمیلی و فایل‌ها","۴ از ۴ • بررسی و ثبت"}[step]);progressBar.setProgress((step+1)*25);review.removeAllViews();review.setVisibility(step==3?View.VISIBLE:View.GONE);if(step==3)buildReview();}
        // The next button checks only the current stage. Submit buttons appear only on a plain
        // form or on the review step.
        if(wizard&&step<3){controls.addView(activity.button("مرحله بعد",()->{if(validateStage(step)){step++;showStep();}}));}
        else {for(JSONObject s:submits){TextView b=activity.button(s.optString("label","ثبت و ادامه"),()->send(s));controls.addView(b);if(action.equals("resend_otp")||action.equals("verify_otp"))activity.bindOtpButton(b,action.equals("resend_otp"));else if(s.optBoolean("disabled")){b.setEnabled(false);b.setAlpha(.45f);}activity.gap(controls,10);}}
        // The back link exists from step 1 onward. Scrolling to the top is posted so it runs after
        // the new layout.
        if(wizard&&step>0){TextView back=activity.text("بازگشت به مرحله قبل",13,0xffee741f);back.setGravity(Gravity.CENTER);back.setOnClickListener(v->{step--;showStep();});controls.addView(back);}if(activity.scroll!=null)activity.scroll.post(()->activity.scroll.smoothScrollTo(0,0));
    }

    /**
     * Lists each field as "label: value" and skips hidden fields, password fields and empty
     * values. Checkboxes show a yes or no word, and file fields show their file count.
     */
    void buildReview(){review.addView(activity.text("اطلاعات را یک بار دیگر بررسی کن.",16,0xff1d2634));for(MainActivity.Field f:fields){String type=f.definition.optString("type");if(type.equals("hidden")||type.equals("password"))continue;String v="";if(f.view instanceof EditText)v=((EditText)f.view).getText().toString();else if(f.view instanceof Spinner){Object item=((Spinner)f.view).getSelectedItem();v=item==null?"":item.toString();}else if(f.view instanceof CheckBox)v=((CheckBox)f.view).isChecked()?"بله":"خیر";if(type.equals("file"))v=activity.digitsFa(String.valueOf(f.files.size()))+" فایل";if(!v.trim().isEmpty())review.addView(activity.text(f.definition.optString("label")+": "+v,13,0xff707783));}review.addView(activity.text("با ثبت، اطلاعات واردشده برای پردازش به کاربلد ارسال می‌شود.",12,0xff707783));activity.gap(review,16);}
    /**
     * Every stage is checked again in order, and the form jumps to the first stage that fails. On
     * success the form moves from active to pending before the activity submits it.
     */
    void send(JSONObject button){for(int i=0;i<stages.size();i++)if(!validateStage(i)){step=i;showStep();return;}activity.activeForm=null;activity.pendingForm=this;activity.submit(definition,fields,button);}
    /**
     * Returns false on a plain form or at step 0, so the caller can handle back navigation itself.
     */
    boolean goBack(){if(!wizard||step<=0)return false;step--;showStep();return true;}
}
