/*
 * Lists recording names and turns each row into a control for a pair of WAV files built from that
 * name: tapping asks for confirmation and then plays both files on a background thread, and
 * long-pressing asks for confirmation and then deletes both files and drops the name from the
 * list. The adapter and every row listener share the same context and name list, so a deletion
 * changes the list the adapter counts and then refreshes the view.
 */
package com.dalnodex.callcard.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnodex.callcard.R;
import com.dalnodex.callcard.Settings;
import com.dalnodex.callcard.util.Player;
import com.dalnodex.callcard.util.VnetLog;

import java.io.File;
import java.util.ArrayList;

public class AudioRecordsAdapter extends BaseAdapter{
	private static String TAG = "AudioRecordsAdapter";
	Context context;
	ArrayList<String> array;
	/**
	 * Set to this in the constructor so the delete handler can call notifyDataSetChanged on the
	 * adapter.
	 */
	AudioRecordsAdapter audioRecordsAdapter ;
	
	@Override
	public int getCount() {
		return array.size();
	}

	@Override
	public Object getItem(int position) {
		return array.get(position);
	}

	@Override
	public long getItemId(int position){
		return position;
	}
	
	public AudioRecordsAdapter(Context context,ArrayList<String> array){
		this.context = context;
		// The list is held by reference, not copied, so removals made by the delete handler also
		// change the caller's list.
		this.array = array;
		this.audioRecordsAdapter = this;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item, null);
		}
		TextView audio_record_name = (TextView) convertView.findViewById(R.id.audio_record_name);
		final String filename = array.get(position);
		// Each name maps to two files: for "rec1" these are audioRecordsPath + "/rec1o.wav" and
		// audioRecordsPath + "/rec1i.wav"; play passes them in that order.
		final String temp_out =  Settings.audioRecordsPath+File.separator+filename+"o"+".wav";
		final String temp_in =  Settings.audioRecordsPath+File.separator+filename+"i"+".wav";
		audio_record_name.setText(filename);
		audio_record_name.setTextColor(context.getResources().getColor(R.color.framebg));
		audio_record_name.setTextSize(15);
		
		// Listeners are set again on every call because a recycled row must act on the filename of
		// its current position.
		convertView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
				.setTitle(context.getText(R.string.Sureto) + "" + context.getText(R.string.sureto_play) + "?")
				.setNeutralButton(R.string.YES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] file = new String[] {temp_out,temp_in};
						play(file);
					}
				})
				.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
			}
		});
		
		convertView.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View arg0) {
				new AlertDialog.Builder(context)
				.setTitle(context.getText(R.string.Sureto) + "" + context.getText(R.string.sureto_delete) + "?")
				.setNeutralButton(R.string.YES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The results of delete are ignored, so the name is removed from the list
						// even when a file was already missing.
						new File(temp_out).delete();
						new File(temp_in).delete();
						// remove(Object) drops only the first equal entry, so a duplicate name
						// stays listed.
						array.remove(filename);
						audioRecordsAdapter.notifyDataSetChanged();
					}
				})
				.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
				// Returning true consumes the long press, so the click dialog does not also open.
				return true;
			}
		});

		return convertView;
	}

	//[begin]Methods about playing.
	private void play(String[] file){
		VnetLog.d(TAG, "Start to play");
		// Each confirmed tap starts a new thread, so repeated taps can play overlapping copies.
		new Thread(new Player(context,file)).start();
	}
	//[end]
}
