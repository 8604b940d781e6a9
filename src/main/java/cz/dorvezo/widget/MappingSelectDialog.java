/*
 * Shows a titled, cancelable list dialog of named items and hands the tapped item to a callback,
 * then closes itself. The list is filled with each item's name in the order of the data list, so a
 * list position indexes straight back into that list. The constructor inflates the layout, builds
 * the list with the preselected position, then builds the dialog; both build steps are overridable
 * hooks.
 */
package cz.dorvezo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class MappingSelectDialog<T> {
    private static final Log LOG = new Log(MappingSelectDialog.class);

    protected final List<StringMappingItem<T>> mData;
    protected final OnOptionSelected<T> mCallback;
    protected final ListView mListView;
    protected final AlertDialog mDialog;

    public MappingSelectDialog(Context context, List<StringMappingItem<T>> data, StringMappingItem<T> selectedItem, int title, OnOptionSelected<T> callback) {
        // Data and callback are assigned before createListView runs, because building the adapter
        // reads mData.
        mData = data;
        mCallback = callback;

        View contentView = LayoutInflater.from(context).inflate(R.layout.spinner_list_layout, null);
        // indexOf returns -1 when the selected item is null or not in the list, and that value is
        // passed on unchanged as the selected position.
        mListView = createListView(contentView, context, mData.indexOf(selectedItem));
        mDialog = createBuilder(context, title, contentView).create();
        ViewUtil.setDialogShowListener(mDialog);
    }

    protected AlertDialog.Builder createBuilder(Context context, int title, View contentView) {
        return new AlertDialog.Builder(context)
                .setNegativeButton(android.R.string.cancel, null)
                .setTitle(title)
                .setCancelable(true)
                .setView(contentView);
    }

    protected ListView createListView(View contentView, Context context, int index) {
        // This local variable shadows the field; the field is set from the return value in the
        // constructor.
        ListView mListView = contentView.findViewById(R.id.spinnerList);
        TitleAdapter adapter = new TitleAdapter(
                context,
                getNames(),
                index // selected position
        );
        mListView.setClickable(true);
        mListView.setAdapter(adapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setSelection(index);
        mListView.setOnItemClickListener(this::onItemClicked);
        return mListView;
    }

    private List<String> getNames() {
        List<String> names = new ArrayList<>(mData.size());
        for (StringMappingItem<T> model : mData) {
            names.add(model.getName());
        }
        return names;
    }

    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mData directly because getNames keeps the data order, e.g. tapping
        // the third row delivers mData.get(2).
        mCallback.onOptionSelected(mData.get(position));
        // mDialog is only read here at click time, after the constructor has assigned it.
        mDialog.dismiss();
    }

    public interface OnOptionSelected<V> {
        void onOptionSelected(StringMappingItem<V> value);
    }

    public void show() {
        mDialog.show();
    }

    public Dialog getDialog() {
        return mDialog;
    }

}
