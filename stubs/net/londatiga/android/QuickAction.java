// Stand-in for the QuickAction library's QuickAction: a PopupWindow listing its ActionItems under the anchor view.
package net.londatiga.android;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {
	public static final int VERTICAL = LinearLayout.VERTICAL;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	private final int orientation;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	public QuickAction(Context context, int orientation) {
		this.context = context;
		this.orientation = orientation;
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds a plain white drop-down under the anchor on each call; the library draws an arrowed
	 * popup that can also open above the anchor.
	 */
	public void show(View anchor) {
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(orientation);
		list.setBackgroundColor(Color.WHITE);
		final PopupWindow popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		for (int i = 0; i < items.size(); i++) {
			final int pos = i;
			final ActionItem item = items.get(i);
			TextView view = new TextView(context);
			view.setText(item.getTitle());
			view.setTextColor(Color.BLACK);
			view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
			view.setCompoundDrawablePadding(pad);
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setPadding(pad, pad, pad, pad);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onItemClick(QuickAction.this, pos, item.getActionId());
					popup.dismiss();
				}
			});
			list.addView(view);
		}
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOutsideTouchable(true);
		popup.showAsDropDown(anchor);
	}
}
