package ims.mobile.common.ctrls;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import ims.mobile.capi.R;
import ims.mobile.quest.MDAnswer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Custom view for multi-selection auto-complete text view with additional functionalities.
 * This view provides a dropdown list of options filtered based on user input, allowing multiple selections.
 * It provides an interactive interface for filtering and selecting answers with features like
 * auto-completion, custom drawable toggling, and soft keyboard management.
 */
public class MultiSearchACTV extends LinearLayout {
    /**
     * The multi auto complete text view.
     */
    private MultiAutoCompleteTextView multiAutoCompleteTextView;
    /**
     * The list with all possible selections.
     */
    private List<Spanned> autoCompleteData;
    /**
     * The list's adapter.
     */
    private ArrayAdapter<Spanned> autoCompleteAdapter;
    /**
     * The user input.
     */
    private Spanned filteredAnswer;
    /**
     * The tag of the multi auto complete text view
     * used for log
     */
    private static final String MULTI_ACTV_TAG = "MULTI_ACTV";

    /**
     * Instantiates a new Multi search ACTV and sets the auto complete data.
     *
     * @param context the context
     * @param list    the auto complete data
     */
    public MultiSearchACTV(Context context, List<Spanned> list) {
        super(context);
        init(context);
        // This must run after init, because setAutoCompleteData uses the text view that init looks
        // up. This call is where the list passed in gets its adapter.
        setAutoCompleteData(list);
    }

    /**
     * Gets filtered answer.
     *
     * @return the filtered answer
     */
    public Spanned getFilteredAnswer() {
        return filteredAnswer;
    }

    /**
     * Sets filtered answer.
     *
     * @param filteredAnswer the filtered answer.
     */
    public void setFilteredAnswer(Spanned filteredAnswer) {
        this.filteredAnswer = filteredAnswer;
    }

    /**
     * Gets the multi auto complete text view
     *
     * @return the multi auto complete text view
     */
    public MultiAutoCompleteTextView getMultiAutoCompleteTextView() {
        return multiAutoCompleteTextView;
    }

    /**
     * Initializes the view by inflating the layout and configuring the MultiAutoCompleteTextView.
     * The view receives its data from a list.
     *
     * @param context the context in which the view is inflated
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.multi_search_layout, this, true);
        multiAutoCompleteTextView = findViewById(R.id.multi_search_actv);
        // The constructor runs this before setAutoCompleteData, so the list given to the
        // constructor gets its adapter there and not here.
        if (autoCompleteData != null && !autoCompleteData.isEmpty()) {
            autoCompleteAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, autoCompleteData);
            multiAutoCompleteTextView.setAdapter(autoCompleteAdapter);
        }
        multiAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_arrow_drop_down_24, 0);
        multiAutoCompleteTextView.setOnTouchListener(dropdownTouchListener);
        multiAutoCompleteTextView.setOnDismissListener(dismissListener);
        multiAutoCompleteTextView.setOnFocusChangeListener(focusChangeListener);
        multiAutoCompleteTextView.setOnEditorActionListener(onEditorActionListener);
        multiAutoCompleteTextView.addTextChangedListener(onTextChangedListener);
        // CommaTokenizer splits entries on commas. The ", " separator used in setMultipleSelection
        // matches it.
        multiAutoCompleteTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
    }

    /**
     * Sets the data for auto-completion.
     * This method can be use for loading data in bulk if empty list was used for constructor.
     *
     * @param autoCompleteData the list of text spans for auto-completion
     */
    public void setAutoCompleteData(List<Spanned> autoCompleteData) {
        // Set the auto complete data list.
        this.autoCompleteData = autoCompleteData;
        // A null or empty list still replaces the stored data, but it leaves the previous adapter
        // attached to the text view.
        if (autoCompleteData != null && !autoCompleteData.isEmpty()) {
            autoCompleteAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, autoCompleteData);
            multiAutoCompleteTextView.setAdapter(autoCompleteAdapter);
        }
    }

    /**
     * Handles touch events on the compound drawable (dropdown icon) of the AutoCompleteTextView.
     * This listener toggles the visibility of the dropdown list and updates the drawable accordingly.
     */
    private final OnTouchListener dropdownTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Check if the touch event is on the drawable at the end of the EditText.
            if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= (multiAutoCompleteTextView.getWidth() - multiAutoCompleteTextView.getTotalPaddingEnd())) {
                toggleDropdownAndDrawable();
                return true;
            }
            return false;
        }
    };

    /**
     * Toggles the dropdown visibility and updates the compound drawable.
     * Shows the dropdown list with an "up" arrow if hidden, or hides it with a "down" arrow if visible.
     */
    private void toggleDropdownAndDrawable() {
        // Update the drawable and the dropdown visibility.
        if (multiAutoCompleteTextView.isPopupShowing()) {
            multiAutoCompleteTextView.dismissDropDown();
            multiAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_arrow_drop_down_24, 0);
        } else {
            multiAutoCompleteTextView.showDropDown();
            multiAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_arrow_drop_up_24, 0);
        }
    }

    /**
     * Updates the compound drawable when the dropdown list is dismissed.
     * Ensures that the drawable reflects the collapsed state of the dropdown.
     */
    private final AutoCompleteTextView.OnDismissListener dismissListener = new AutoCompleteTextView.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Reset the drawable to the "down" arrow.
            multiAutoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_arrow_drop_down_24, 0);
        }
    };

    /**
     * Handles focus change events for the AutoCompleteTextView.
     * Closes an open dropdown and resets the compound drawable when the focus is lost.
     */
    private final OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
        // Close an open dropdown and reset the drawable when focus is lost.
        if (!hasFocus && multiAutoCompleteTextView.isPopupShowing()) {
            toggleDropdownAndDrawable();
        }
    };

    /**
     * TextWatcher for listening to text changes in the AutoCompleteTextView.
     * Stores the current text as the filtered answer.
     */
    private final TextWatcher onTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // The Editable itself is stored, and every edit calls this again, so filteredAnswer
        // follows the current text until something replaces it.
        @Override
        public void afterTextChanged(Editable s) {
            // Store the current input as the filtered answer.
            setFilteredAnswer(s);
        }
    };

    /**
     * Returns the ArrayAdapter used for the AutoCompleteTextView.
     * The default Adapter is a ArrayAdapter.
     *
     * @return the ArrayAdapter
     */
    public ArrayAdapter<Spanned> getAdapter() {
        return autoCompleteAdapter;
    }

    /**
     * Sets the text in the AutoCompleteTextView at the given index and disables filtering.
     *
     * @param position the position of the item in the data list
     */
    public void setSelection(int position) {
        // The two branches index differently. With no filtered answer, position is 1-based into
        // the data list; otherwise it is 0-based. For example, position 3 gives data item 2 or
        // data item 3. The data list is read, not the adapter, which holds only the filtered rows
        // once the user has typed. Passing false to setText skips filtering, so the dropdown is
        // not refiltered.
        if (filteredAnswer == null) {
            multiAutoCompleteTextView.setText(autoCompleteData.get(position - 1).toString(), false);
        } else {
            multiAutoCompleteTextView.setText(autoCompleteData.get(position).toString(), false);
        }
    }

    /**
     * Sets multiple selection in the multi auto complete text view with a list of MDAnswer.
     *
     * @param list list of possible answers.
     */
    public void setMultipleSelection(ArrayList<MDAnswer> list) {
        // Check if the list is not empty.
        if (list != null && !list.isEmpty()) {
            // Create a StringBuilder to build a String with answer texts separated by commas.
            StringBuilder textBuilder = new StringBuilder();
            // For example, answers "Red" and "Blue" produce "Red, Blue". The separator goes only
            // between entries, never before the first.
            for (MDAnswer answer : list) {
                // Append the answer separated by commas.
                if (textBuilder.length() > 0) {
                    textBuilder.append(", ");
                }
                // Append the answer text using the default locale.
                textBuilder.append(answer.getTxt(Locale.getDefault()));
            }
            // Set the formed string to the multi auto complete text view.
            multiAutoCompleteTextView.setText(textBuilder.toString(), false);
        } else {
            // A null or empty list clears the field, also without filtering.
            multiAutoCompleteTextView.setText("", false);
        }
    }

    /**
     * Hides the soft keyboard.
     */
    public void hideSoftKeyboard() {
        // Get the input method manager.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Get the focused view to determine the window token.
        View view = getFocusedView();
        if (view != null) {
            // Hide the soft keyboard using the window token of the focused view.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Retrieves the currently focused view within this component.
     *
     * @return The focused view, or null if no view has focus.
     */
    private View getFocusedView() {
        // Get the root view of this component.
        View rootView = getRootView();

        // Check if the root view is not null.
        if (rootView != null) {
            // Find and return the currently focused view.
            return rootView.findFocus();
        }
        // Return null if no root view is found.
        return null;
    }

    /**
     * Action listener when keyboard is used.
     */
    private final TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> {
        // Both a hardware Enter key and the IME Done action trigger matching. Returning false
        // leaves the action unconsumed, so default handling still runs.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            setItemAfterEnterClick();
            // Matching runs first, while the text is still in place; the keyboard is hidden
            // afterwards.
            hideSoftKeyboard();
        }
        return false;
    };

    /**
     * Retrieves the position of the selected item in the auto-complete data list.
     *
     * @return The position of the selected item in the auto-complete data list.
     * Returns -1 if no match is found or if the data list is null.
     */
    public int getItemPositionFromAutoCompleteData() {
        // Check if the auto-complete data list and filtered answer are not null.
        if (autoCompleteData != null && filteredAnswer != null) {
            // This picks out the last comma-terminated entry. "Red, Green," gives "Green". Text
            // with no trailing comma never matches, so the method returns -1. A one-letter entry
            // like "A," matches as well.
            String regex = "\\s*([^,\\s](?:[^,]*[^,\\s])?)\\s*,\\s*$";
            Pattern pattern = Pattern.compile(regex);
            // Iterate through auto-complete data to find a matching item.
            for (int index = 0; index < autoCompleteData.size(); index++) {
                // Get each answer and convert both the answer and the filtered answer to strings for comparison.
                Spanned answer = autoCompleteData.get(index);
                String filteredAnswerText = filteredAnswer.toString().trim();
                String answerText = answer.toString();
                Matcher matcher = pattern.matcher(filteredAnswerText);
                if (matcher.find()) {
                    // Group 1 is not optional, so it is non-null whenever find succeeds.
                    String result = Objects.requireNonNull(matcher.group(1)).trim();
                    if (result.isEmpty() && answerText.isEmpty()) {
                        continue;
                    }
                    // If a match is found, return the position and reset filtered answer to null.
                    if (result.equals(answerText)) {
                        // Clearing filteredAnswer means a second call returns -1 until the text
                        // changes again. It also switches setSelection to its adapter-based
                        // branch.
                        setFilteredAnswer(null);
                        return index;
                    }
                }
            }
        }
        // Return -1 if no match is found or if data list is null.
        return -1;
    }

    /**
     * Sets the filtered answer to the matching item in the data list after the "Enter" (Return) key is pressed.
     */
    public void setItemAfterEnterClick() {
        // Check if the auto-complete data list and filtered answer are available.
        if (autoCompleteData != null && filteredAnswer != null) {
            // Iterate through the auto-complete data to find an item that matches the beginning of the filtered answer.
            for (int index = 0; index < autoCompleteData.size(); index++) {
                // Convert both the filtered answer and the current item to lower case for case-insensitive comparison.
                Spanned answer = autoCompleteData.get(index);
                // The entry after the last comma is the prefix here. Lower-casing uses the default
                // locale. The first item in list order wins, and empty text matches nothing.
                String filteredAnswerText = filteredAnswer.toString();
                String filteredAnswerTextLowerCase = filteredAnswerText.substring(filteredAnswerText.lastIndexOf(',') + 1).trim().toLowerCase();
                String answerTextLowerCase = answer.toString().toLowerCase();

                // Check if the answer text starts with the filtered answer text.
                if (!filteredAnswerTextLowerCase.isEmpty() && answerTextLowerCase.startsWith(filteredAnswerTextLowerCase)) {
                    // If a match is found, set the filtered answer to the matched item and exit the loop.
                    setFilteredAnswer(autoCompleteData.get(index));
                    return;
                }
            }
        }
        // This is also reached when the data or the filtered answer is null. A successful match
        // returns before this line.
        Log.w(MULTI_ACTV_TAG, "No available answer found.");
    }
}
