/*
 * Bottom sheet listing the actions share, restore, delete and cancel for the event-history backup
 * file. Tapping a row runs the action for that position and then closes the sheet. Share copies
 * the file into cache storage and opens the system share flow. Restore asks GuiContext to restore
 * the history and, on success, shows a dialog whose OK button exits the app. Delete removes the
 * file and passes the outcome to an optional refresh listener.
 */
package cz.dorvezo.forms.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.lifecycle.ResetService;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupActionFragment extends BottomSheetDialogFragment
{

	/**
	 * Sent as the MIME type of the shared backup.
	 */
	public static final String MIME_TYPE = "text/plain";

	/**
	 * These positions must match the order of titles built in getAdapter: share, restore, delete,
	 * cancel.
	 */
	public static final int ACTION_SHARE = 0;
	public static final int ACTION_RESTORE = 1;
	public static final int ACTION_DELETE = 2;
	public static final int ACTION_CANCEL = 3;

	/**
	 * Optional. When it is not set, a delete still happens but nobody is told.
	 */
	private WidgetRefreshListener mWidgetRefreshListener;
		
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.HistoryBackupBottomSheetDialogTheme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView list = new ListView(getActivity());
		list.setBackgroundColor(Theme.getColor("@toolbar_background"));
		list.setDividerHeight(0);
		list.setAdapter(getAdapter());
		// The sheet is dismissed after every tap, cancel included.
		list.setOnItemClickListener((parent, view, position, id) -> {
			onItemClick(parent, view, position, id);
			dismiss();
		});
		return list;
	}
	
	private BackupActionItemAdapter getAdapter()
	{
		List<String> titles = TextUtil.getStrings(R.string.share, R.string.restore, R.string.delete, R.string.cancel);
		List<SpannableString> spannableTitles = new ArrayList<>();
		for (String title : titles)
		{
			spannableTitles.add(Util.getFontSpannableString(title));
		}
		return new BackupActionItemAdapter(getActivity(), spannableTitles);
	}
	
	private void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The path is read again on each tap, so the file always reflects the current GuiContext
		// setting.
		File backupFile = new File(GuiContext.instance().getEventHistoryBackupFilePath());
		switch (position)
		{
			case ACTION_SHARE:
				shareFile(backupFile);
				break;
			case ACTION_RESTORE:
				restore();
				break;
			case ACTION_DELETE:
				// The boolean from File.delete is false when nothing was deleted, and it is passed
				// on as is.
				boolean result = backupFile.delete();
				if(mWidgetRefreshListener != null) 
					mWidgetRefreshListener.refreshOnDelete(result);
				break;
			case ACTION_CANCEL:
				// nothing to do.
				break;
		}
	}

	private void shareFile(File file)
	{
		// The file is shared through a cache copy and its Uri. A null Uri means nothing is shared
		// and nothing is reported.
		Uri uri = FileStorageManager.getInstance().saveToCache(file, file.getName());
		if (uri != null) {
			Util.ShareFileRequest request = new Util.ShareFileRequest.Builder()
					.setUri(uri)
					.setTitle(getString(R.string.share_event_history))
					.setMimeType(MIME_TYPE)
					.setSubject(getString(R.string.event_history_backup))
					.build();
			Util.shareFile(requireActivity(), request);
		}
	}
	
	private void restore()
	{
		// A failed restore shows only a toast, and no dialog.
		if (GuiContext.instance().restoreEventHistory()) {
			AlertDialog alertDialog = buildRestoreDialog();
			ViewUtil.setDialogShowListener(alertDialog);
			alertDialog.show();
		}else {
			Toast.makeText(getContext(), R.string.unable_to_restore_history, Toast.LENGTH_LONG).show();
		}
	}

	private AlertDialog buildRestoreDialog() {
		// The dialog cannot be cancelled, so OK is the only way out. OK ends the app through
		// ResetService, which makes the restored history take effect only after a restart.
		AlertDialog.Builder result = new AlertDialog.Builder(getActivity());
		result.setTitle(R.string.success);
		result.setPositiveButton(android.R.string.ok, (dialog, id) -> {
			dialog.dismiss();
			Embryo.getService(ResetService.class).terminate(ResetService.TerminationIntent.Exit.INSTANCE);
		});
		result.setMessage(R.string.backup_restored_msg);
		AlertDialog dialog = result.create();
		dialog.setCancelable(false);
		return dialog;
	}
	
	public interface WidgetRefreshListener
	{
		void refreshOnDelete(boolean result);
	}
	
	public void setWidgetRefreshListener(WidgetRefreshListener listener)
	{
		mWidgetRefreshListener = listener;
	}

	static class BackupActionItemAdapter extends ArrayAdapter<SpannableString>
	{
		private Context mContext;
		
		public BackupActionItemAdapter(Context context, List<SpannableString> values)
		{
			super(context, R.layout.history_backup_action_item, values);
			mContext = context;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			BackupActionItemAdapter.ViewHolder holder;
			// A recycled row reuses the ViewHolder stored in its tag, which avoids a findViewById
			// on each bind.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				// The row is inflated without a parent, so the list adds it later.
				convertView = inflater.inflate(R.layout.history_backup_action_item, null);
				
				holder = new ViewHolder();
				holder.mItemView = convertView.findViewById(R.id.item_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SpannableString spannableItem = getItem(position);
			holder.mItemView.setText(spannableItem);
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return getDropDownView(position, convertView, parent);
		}
		
		class ViewHolder
		{
			TextView mItemView;
		}
	}
}
