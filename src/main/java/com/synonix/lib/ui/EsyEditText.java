/*
 * Keeps an edit field in step with a named field that is read and written by reflection through
 * EsyUtils, with the view's tag as the address. The static initStatic call sets the lock, class
 * name, constraint table and exceed-limit listener that every instance shares, and it must run
 * before a tagged view is refreshed or edited. Each field reads its value on construction and on
 * refresh, where text equal to the hint is shown empty so the hint appears. When focus is lost
 * with changed text, the value is checked against its min/max pair and is either written back or
 * rolled back, and then the listeners are told.
 */
package com.synonix.lib.ui;

import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.synonix.lib.EsyUtils;

import java.util.HashMap;

public class EsyEditText extends AppCompatEditText implements TextView.OnEditorActionListener,View.OnFocusChangeListener {
    //--------------------------------------------------------------------------------------------//
    // 接口

    /**
     * Edit操作完成后调用
     */
    public interface OnEditTextDoneListener {
        void onEditTextDone(EsyEditText editText,String strValue);
    }

    /**
     * 输入值超出约束范围时调用
     */
    public interface OnEditTextExceedLimitListener {
        void onEditTextExceedLimit(EsyEditText editText);
    }

    //--------------------------------------------------------------------------------------------//
    // 静态变量
    public static Object lock = null;
    /**
     * Class name that is passed with the tag to the EsyUtils reflection helpers on every read and
     * write.
     */
    public static String dataStaticClassName = null;
    /**
     * Keyed by constraintKey; each Pair holds min and max as Integer for "I" and "S" tags and as
     * Float for "F" tags, since onFocusChange casts them that way. It must be set before a tagged
     * view loses focus with changed text.
     */
    public static HashMap<String, Pair> constraintMap = null;
    public static OnEditTextExceedLimitListener onEditTextExceedLimitListener = null;
    /**
     * Sets state shared by all instances. While lock stays null, refresh leaves the text alone.
     */
    public static void initStatic(Object lockSign, String classDir, HashMap<String, Pair> consMap,OnEditTextExceedLimitListener exceedLimitListener){
        lock = lockSign;
        dataStaticClassName = classDir;
        constraintMap = consMap;
        onEditTextExceedLimitListener = exceedLimitListener;
    }

    //--------------------------------------------------------------------------------------------//
    // 成员变量
    private OnEditTextDoneListener onEditTextDoneListener = null;
    /**
     * Text held when focus was gained (the hint if the field was empty), used to detect a change
     * and to roll back a rejected value.
     */
    public String oldValue = "";

    /**
     * Tag segments with any "|" suffix removed, joined by ":"; the lookup key into constraintMap.
     */
    public String constraintKey = null;
    /**
     * First tag segment; selects the check in onFocusChange.
     */
    public String tagType = null;

    //--------------------------------------------------------------------------------------------//
    /**
     * Constructor
     *
     * @param context
     */
    public EsyEditText(Context context) {
        super(context);
        initUi();
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     */
    public EsyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUi();
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public EsyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUi();
    }

    //--------------------------------------------------------------------------------------------//
    /**
     * @brief 绘制调整及初始化
     */
    public void initUi(){
        // Treats the XML text size as sp and scales it by screen width over EsyUtils.designWidth,
        // or by height over designHeight when designWidth is 0, then multiplies by designDensity
        // over scaledDensity. For example, 16sp at scaledDensity 2 on a 1080 px wide screen with
        // designWidth 540 and designDensity 2 becomes 16*1080/540*2/2 = 32sp.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (EsyUtils.designWidth == 0)
            setTextSize( ((getTextSize()/dm.scaledDensity) * dm.heightPixels)/EsyUtils.designHeight*EsyUtils.designDensity/dm.scaledDensity);
        else {
            setTextSize(((getTextSize() / dm.scaledDensity) * dm.widthPixels) / EsyUtils.designWidth * EsyUtils.designDensity / dm.scaledDensity);
        }

        if (getTag() != null){
            //获取关联的绑定变量
            StringBuilder keyBuilder = new StringBuilder();

            //分析寻址参数
            String[] params = String.valueOf(getTag()).split(":");
            // For tag "I:speed|x:max", params is ["I","speed|x","max"], so tagType is "I" and
            // constraintKey becomes "I:speed:max".
            tagType = params[0];
            for (int v = 0; v < params.length; ++v) {
                String[] paramFragment = params[v].split("\\|");
                keyBuilder.append(paramFragment[0]);
                if (v != (params.length-1)){
                    keyBuilder.append(":");
                }
            }
            constraintKey = keyBuilder.toString();
        }

        // Adds the no-learning flag and keeps any IME options already set from XML.
        setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | getImeOptions());

        // Loads the bound value before the listeners are attached, so this setText cannot trigger
        // focus handling.
        refresh();

        setOnEditorActionListener(this);
        setOnFocusChangeListener(this);
    }



    /**
     * @brief 从绑定变量更新
     */
    public void refresh(){
        if (getTag() != null){
            if (lock != null) {
                // The whole tag, suffixes included, is the address given to the reflection read.
                String strValue = EsyUtils.getValueTextByReflect(lock, dataStaticClassName, (String)getTag());

                if (getHint() != null){
                    // A stored value equal to the hint is shown as empty text so the hint is
                    // drawn; getCurrentText maps it back.
                    if (getHint().toString().compareTo(strValue) == 0){
                        setText("");
                        return;
                    }
                }

                setText(strValue);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        InputMethodManager inputMethodManager = (InputMethodManager) EsyUtils.app
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the done action hides the keyboard and clears focus. Losing focus is what runs
        // validation and write-back in onFocusChange.
        if (actionId == EditorInfo.IME_ACTION_DONE){
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            clearFocus();//失去焦点
        }
        // Returning false leaves the action unconsumed, so default editor handling still runs.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus){
            oldValue = getCurrentText();
        }else {
            // Unchanged text skips validation, write-back and both listeners.
            if (oldValue.compareTo(getCurrentText()) == 0){
                return;
            }

            //约束校验
            if (getTag() != null){
                boolean rejectValue = false;
                //获取关联的绑定变量
                String currentValue = getCurrentText();
                // pair.first is the minimum and pair.second the maximum. "I" and "F" compare the
                // parsed number and "S" compares the length. Any other type is never rejected.
                // Text that is not a number is rejected too.
                Pair pair = constraintMap.get(constraintKey);
                // With no pair for the key, the value is accepted as entered.
                if (pair != null) try {
                    if (tagType.compareTo("I") == 0){
                        Integer value = Integer.parseInt(currentValue);
                        if ((value < (Integer)pair.first)||
                                (value > (Integer)pair.second)){
                            rejectValue = true;
                        }
                    }else if (tagType.compareTo("S") == 0){
                        if ((currentValue.length() < (Integer)pair.first)||
                                (currentValue.length() > (Integer)pair.second)){
                            rejectValue = true;
                        }
                    }else if (tagType.compareTo("F") == 0){
                        Float value = Float.parseFloat(currentValue);
                        if ((value < (Float)pair.first)||
                                (value > (Float)pair.second)){
                            rejectValue = true;
                        }
                    }
                } catch (NumberFormatException e) {
                    rejectValue = true;
                }

                // Rejection restores oldValue, shown empty if it equals the hint, so the bound
                // field keeps its previous value.
                if (rejectValue){
                    if (getHint() != null){
                        if (getHint().toString().compareTo(oldValue) == 0){
                            setText("");
                        }else {
                            setText(oldValue);
                        }
                    }else {
                        setText(oldValue);
                    }

                    if (onEditTextExceedLimitListener != null) {
                        onEditTextExceedLimitListener.onEditTextExceedLimit(this);
                        // When an exceed-limit listener is set, a rejection ends here and the done
                        // listener is not called.
                        return;
                    }
                }else {
                    // Writes the accepted text through reflection, using the same tag address as
                    // refresh.
                    EsyUtils.setValueByReflect(lock, dataStaticClassName, (String) getTag(), currentValue);
                }
            }

            // Runs for untagged views as well, and after an accepted write or a rejection when no
            // exceed-limit listener is set.
            if(onEditTextDoneListener!=null){
                onEditTextDoneListener.onEditTextDone(this,getCurrentText());
            }
        }
    }

    /**
     * Treats an empty field as holding the hint text. This lets a cleared field compare equal to a
     * stored value that matches the hint.
     */
    public String getCurrentText(){
        String strText = getText().toString();
        if (strText.length() == 0){
            if (getHint() != null)
                strText = getHint().toString();
        }
        return strText;
    }

    // 与hint相同的文本显示为空
    public final void setTextEx(CharSequence text){
        // Uses the same hint rule as refresh, but calls super.setText directly.
        if (String.valueOf(text).compareTo(String.valueOf(getHint())) == 0) {
            super.setText("");
        }else {
            super.setText(text);
        }
    }

    public OnEditTextDoneListener getOnEditTextDoneListener() {
        return onEditTextDoneListener;
    }

    public void setOnEditTextDoneListener(OnEditTextDoneListener onEditTextDoneListener) {
        this.onEditTextDoneListener = onEditTextDoneListener;
    }
}
