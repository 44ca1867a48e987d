/*
 * Shows question-and-answer pairs from a list of JSON objects, one row per object with its
 * question and answer keys. Rows are recycled through a Holder stored as the view's tag.
 */
package com.obtenia.duefun.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtenia.duefun.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QAAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context ct;
	private List<JSONObject> items;

	public QAAdapter(Context ct, List<JSONObject> items) {
		inflater = LayoutInflater.from(ct);
		this.ct = ct;
		this.items = items;
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public JSONObject getItem(int position) {
		// Returns null only when the adapter was built without a list.
		return items == null ? null : items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_qa, null);
			holder = new Holder();
			holder.tvQuestion = (TextView) convertView
					.findViewById(R.id.qa_list_tv_question);
			holder.tvAnswer = (TextView) convertView
					.findViewById(R.id.qa_list_tv_answer);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// A null entry skips binding entirely, so the row keeps whatever its views last held.
		JSONObject json = items.get(position);
		if (json != null) {
			try {
				// question is read first; if that key is missing the exception skips the answer as
				// well.
				holder.tvQuestion.setText(json.getString("question"));
				holder.tvAnswer.setText(json.getString("answer"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	class Holder {
		TextView tvQuestion;
		TextView tvAnswer;
	}
}
