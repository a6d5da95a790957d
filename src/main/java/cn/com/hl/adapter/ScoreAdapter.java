/*
 * Binds points-change records to list rows showing the signed change, the creation time and the
 * reason. Positive changes get an explicit plus sign. Rows recycle through a ScoreHolder tag, and
 * setScores replaces the list and redraws.
 */
package cn.com.hl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.hl.R;
import cn.com.hl.model.ScoreBean;

import java.util.List;

public class ScoreAdapter extends BaseAdapter {

	private int selectedPosition = -1;
	Context context;
	List<ScoreBean> scores;
	private LayoutInflater inflater;

	public ScoreAdapter(Context context, List<ScoreBean> scores) {
		this.scores = scores;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}
	
	public void setScores(List<ScoreBean> scores){
		this.scores = scores;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return scores.size();
	}

	@Override
	public Object getItem(int position) {
		return scores.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ScoreHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.score_item, null);
			holder = new ScoreHolder();
			holder.changeText = (TextView) view.findViewById(R.id.score_change);
			holder.dateText = (TextView) view.findViewById(R.id.score_date);
			holder.reasonText = (TextView) view.findViewById(R.id.score_reason);
			view.setTag(holder);
		} else {
			holder = (ScoreHolder) view.getTag();
		}

		ScoreBean score = scores.get(position);
		// Trimming comes before parsing because Integer.valueOf rejects surrounding whitespace;
		// the change text must otherwise be a plain integer or the parse throws.
		String change = score.getChange().trim();
		
		// Only positive values gain a sign: "5" becomes "+5", "-3" already has one and stays, and
		// "0" stays "0".
		if(Integer.valueOf(change) > 0){
			change = "+"+change;
		}
		
		holder.changeText.setText(change);
		holder.dateText.setText(score.getCreate_time());
		holder.reasonText.setText(score.getReason());

		return view;
	}

	/**
	 * Caches the three text fields of one points row.
	 */
	class ScoreHolder {
		TextView changeText;
		TextView dateText;
		TextView reasonText;
	}
}
