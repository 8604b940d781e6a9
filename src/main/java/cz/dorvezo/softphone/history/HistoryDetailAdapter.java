/*
 * Binds each call of a history group, in the group's order, to a row showing its direction, date
 * and time, and its length or the reason it has none. Rows are created with one shared click
 * listener, so a tap on any row runs the same call-back action whatever call it shows.
 */
package cz.dorvezo.softphone.history;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.gui.softphone.databinding.HistoryDetailBinding;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.softphone.app.DetailActivityAdapter;
import cz.dorvezo.util.DateTimeFormatter;

/**
 * The calls of a history group: direction, time, and length (or what became of the call).
 */
public class HistoryDetailAdapter extends DetailActivityAdapter<HistoryDetailAdapter.CallHolder> {
	private final Context mContext;
	private final HistoryGroup mHistoryGroup;
	private final Runnable mOnCallBack;

	/**
	 * @param onCallBack what a tap on a call does: call the party back
	 */
	public HistoryDetailAdapter(Context context, HistoryGroup historyGroup, Runnable onCallBack) {
		super(context);
		mContext = context;
		mHistoryGroup = historyGroup;
		mOnCallBack = onCallBack;
	}

	@Override
	public CallHolder onCreateEntryViewHolder(ViewGroup parent) {
		final CallHolder holder = new CallHolder(HistoryDetailBinding.inflate(mInflater, parent, false).getRoot());
		// The listener is set once per holder and needs no position, since every row does the same
		// thing.
		holder.itemView.setOnClickListener(v -> mOnCallBack.run());
		return holder;
	}

	@Override
	protected void onBindEntryViewHolder(CallHolder holder, int position) {
		final CallEvent call = mHistoryGroup.get(position);
		// The missed bit takes precedence over direction for both the icon and its description;
		// any direction other than outgoing shows as incoming.
		final boolean missed = (call.getResult() & CallEvent.RESULT_MISSED) != 0;
		final boolean outgoing = call.getDirection() == Event.DIRECTION_OUTGOING;
		holder.direction.setImageResource(missed ? R.drawable.ic_history_missed : outgoing ? R.drawable.ic_history_outgoing : R.drawable.ic_history_incoming);
		holder.direction.setContentDescription(mContext.getString(missed ? R.string.missed_call : outgoing ? R.string.outgoing_call : R.string.incoming_call));
		// Date and time are always both shown.
		holder.time.setText(DateUtils.formatDateTime(mContext, call.getTimestamp().toMilliseconds(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		// Only a call with an established time shows a duration; the rest say missed or not
		// connected.
		holder.result.setText(call.getTimeEstablished() != null
				? DateTimeFormatter.formatDuration(mContext, call.getDuration())
				: mContext.getString(missed ? R.string.missed_call : R.string.history_call_not_connected));
	}

	@Override
	protected int getEntriesCount() {
		// A missing group gives an empty list.
		return mHistoryGroup == null ? 0 : mHistoryGroup.size();
	}

	static class CallHolder extends RecyclerView.ViewHolder {
		final ImageView direction;
		final TextView time;
		final TextView result;

		CallHolder(View itemView) {
			super(itemView);
			direction = itemView.findViewById(R.id.history_detail_direction);
			time = itemView.findViewById(R.id.history_detail_time);
			result = itemView.findViewById(R.id.history_detail_result);
		}
	}
}
