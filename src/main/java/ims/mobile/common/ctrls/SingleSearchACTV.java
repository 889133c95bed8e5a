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
import android.widget.TextView;

import ims.mobile.capi.R;

import java.util.List;

/**
 * Custom view for auto-complete text view with additional functionalities.
 * This view provides a dropdown list of options filtered based on user input.
 * It provides an interactive interface for filtering and selecting answers with features like
 * auto-completion, custom drawable toggling, and soft keyboard management.
 */
public class SingleSearchACTV extends LinearLayout {
    /**
     * The auto complete text view.
     */
    private AutoCompleteTextView autoCompleteTextView;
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
     * The tag of the auto complete text view used for log
     */
    private static final String SINGLE_ACTV_TAG = "SINGLE_ACTV";

    /**
     * Instantiates a new Single search ACTV and sets the auto complete data.
     *
     * @param context the context
     * @param list    the auto complete data
     */
    public SingleSearchACTV(Context context, List<Spanned> list) {
        super(context);
        init(context);
        // This must follow init, because setAutoCompleteData needs the text view found there. The
        // list passed in gets its adapter here.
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
     * Gets the auto complete text view
     *
     * @return the auto complete text view
     */
    public AutoCompleteTextView getAutoCompleteTextView() {
        return autoCompleteTextView;
    }

    /**
     * Initializes the view by inflating the layout and configuring the AutoCompleteTextView.
     * The view receives its data from a list.
     *
     * @param context the context in which the view is inflated
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.single_search_layout, this, true);
        autoCompleteTextView = findViewById(R.id.single_search_actv);
        // Only set an adapter if there is data available.
        if (autoCompleteData != null && !autoCompleteData.isEmpty()) {
            autoCompleteAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, autoCompleteData);
            autoCompleteTextView.setAdapter(autoCompleteAdapter);
        }
        autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_arrow_drop_down_24, 0);
        autoCompleteTextView.setOnTouchListener(dropdownTouchListener);
        autoCompleteTextView.setOnDismissListener(dismissListener);
        autoCompleteTextView.setOnFocusChangeListener(focusChangeListener);
        autoCompleteTextView.setOnEditorActionListener(onEditorActionListener);
        autoCompleteTextView.addTextChangedListener(onTextChangedListener);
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
        // A null or empty list still replaces the stored data, but the earlier adapter stays on
        // the text view.
        if (autoCompleteData != null && !autoCompleteData.isEmpty()) {
            autoCompleteAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, autoCompleteData);
            autoCompleteTextView.setAdapter(autoCompleteAdapter);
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
            if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= (autoCompleteTextView.getWidth() - autoCompleteTextView.getTotalPaddingEnd())) {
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
        if (autoCompleteTextView.isPopupShowing()) {
            autoCompleteTextView.dismissDropDown();
            autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_arrow_drop_down_24, 0);
        } else {
            autoCompleteTextView.showDropDown();
            autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_arrow_drop_up_24, 0);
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
            autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_arrow_drop_down_24, 0);
        }
    };

    /**
     * Handles focus change events for the AutoCompleteTextView.
     * Hides the dropdown and resets the compound drawable when the focus is lost.
     */
    private final OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
        // Hide the dropdown and reset the drawable when focus is lost.
        if (!hasFocus) {
            autoCompleteTextView.dismissDropDown();
            autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_arrow_drop_down_24, 0);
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

        // The live Editable is stored, and each edit calls this again, so filteredAnswer always
        // tracks the current text until replaced.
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
     * @param position the position of the item in the adapter
     */
    public void setSelection(int position) {
        // Position is 1-based: position 2 gives adapter item 1 or, with a filtered answer, data
        // item 1. Passing false skips filtering, so the dropdown is not refiltered.
        if (filteredAnswer == null) {
            // This needs an adapter, which is set only by a non-empty list.
            autoCompleteTextView.setText(autoCompleteTextView.getAdapter().getItem(position - 1).toString(), false);
        } else {
            autoCompleteTextView.setText(autoCompleteData.get(position - 1).toString(), false);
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
        // A hardware Enter key or the IME Done action triggers matching. Returning false leaves
        // the action unconsumed for default handling.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            setItemAfterEnterClick();
            // Matching runs before the keyboard is hidden, while the typed text is still current.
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
            // Iterate through auto-complete data to find a matching item.
            for (int index = 0; index < autoCompleteData.size(); index++) {
                // Get each answer and convert both the answer and the filtered answer to strings for comparison.
                Spanned answer = autoCompleteData.get(index);
                // This is an exact, case-sensitive comparison of the plain text; spans are
                // ignored. filteredAnswer is left unchanged, so repeated calls return the same
                // index.
                if (filteredAnswer.toString().equals(answer.toString())) {
                    // If a match is found, return the position of the item.
                    return index;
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
                // Lower-casing uses the default locale. The first item in list order that starts
                // with the typed text wins, for example "ap" picks "Apple" over a later "Apricot".
                // Empty text matches nothing.
                String filteredAnswerTextLowerCase = filteredAnswer.toString().toLowerCase();
                String answerTextLowerCase = answer.toString().toLowerCase();

                // Check if the answer text starts with the filtered answer text.
                if (!filteredAnswerTextLowerCase.isEmpty() && answerTextLowerCase.startsWith(filteredAnswerTextLowerCase)) {
                    // If a match is found, set the filtered answer to the matched item and exit the loop.
                    setFilteredAnswer(autoCompleteData.get(index));
                    return;
                }
            }
        }
        // This is also logged when the data or the filtered answer is null. A match returns before
        // this line.
        Log.w(SINGLE_ACTV_TAG, "No available answer found.");
    }
}
