/*
 * Renders recent-call rows from a cursor and wires each row to actions that reach the Recents and
 * DialPadActivity activities through their static instance fields. getView reads the row's
 * columns, adds a photo and a per-number call count, and attaches a touch listener that sends
 * events to a GestureDetector: a single tap dials phone calls, a fling asks to clear that number's
 * history, and a long press opens a menu dialog. The menu can call, show details, delete, or open
 * a second dialog that checks a new display name and saves it through DatabaseManager. All of
 * these paths need the static activity fields to be set before rows are touched.
 */
package com.dalnodex.callcard.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dalnodex.callcard.ClickGestureListener;
import com.dalnodex.callcard.DialPadActivity;
import com.dalnodex.callcard.Luncher;
import com.dalnodex.callcard.R;
import com.dalnodex.callcard.Recents;
import com.dalnodex.callcard.db.DatabaseManager;
import com.dalnodex.callcard.util.Consts;
import com.dalnodex.callcard.util.ImageHelper;
import com.dalnodex.callcard.util.VnetLog;

public class CallsAdapter extends SimpleCursorAdapter{
    
	/**
	 * These view fields are reassigned for every row built, so after a layout pass they point at
	 * the last row that was made.
	 */
	private ImageView call_photo;
	private LinearLayout call_detail;
	private TextView call_id;
	private TextView call_num;
	private TextView call_timestamp;
	private ImageView delete_call;
	private int rowid;
	private int resId = 0;
	private static final String TAG = "CallsAdapter";
	private LayoutInflater inflater;
	private View view;
	private Cursor c;
	private Context context;
    private int layout;
    
    public CallsAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
    	super(context, layout, c, from, to);
    	this.context = context;
        this.layout = layout;
        // Only the constructor sets c, and getView reads from this field rather than from the
        // adapter's current cursor.
        this.c = c;
    } 
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	VnetLog.d(TAG, TAG+": newView()");    		
    	// The cursor moves only when it has rows; the reads below then use column indexes 0 to 6,
    	// so the query must return id, remote ID, name, contact ID, timestamp, status and carrier
    	// in that order.
    	if(c.getCount()>0){
    		c.moveToPosition(position);
    		VnetLog.d("DialPadActivity", "position = "+position);
    	}
    	LayoutInflater inflater = LayoutInflater.from(context);
        // A fresh row is inflated on every call and convertView is never reused, so each row gets
        // its own views and listeners.
        View v = inflater.inflate(layout, parent, false);
        
        String id = c.getString(0);
        final String remoteID = c.getString(1);
        final String remoteName = c.getString(2);
        int contactID = c.getInt(3);
        String timestamp = c.getString(4);
        String callStatue = c.getString(5);
        final String carrier = c.getString(6);
        
        VnetLog.d(TAG, TAG+": getView(), contactID = "+contactID);

        // Integer.valueOf throws NumberFormatException if the id column is not a decimal integer.
        rowid = Integer.valueOf(id);
        byte[] photo = ImageHelper.getPhoto(Integer.toString(contactID),context);	
        
        this.call_photo = (ImageView)v.findViewById(R.id.call_row_photo);
        this.call_detail = (LinearLayout)v.findViewById(R.id.call_detail);
        
        Recents recents = (Recents)(Recents.recentsActivity);
        // The count comes from the live Recents activity, so it reflects Recents' data at the
        // moment the row is drawn.
        int amount = recents.getAmount(remoteID);
		
        /* Set photo for the contact.*/
        if(photo != null){
    		ImageHelper.loadPhonePhoto(call_photo, photo);
        }else{
    		call_photo.setBackgroundResource(R.drawable.head);
        }
        //[end]Set photo for the contact.
         
        // Set id, display name and timestamp for the row.
        this.call_id =(TextView)v.findViewById(R.id.call_row_id);
        this.call_id.setVisibility(View.GONE);
        
        if (this.call_id != null) {
        	this.call_id.setText(id);
        }
        
        this.call_num = (TextView)v.findViewById(R.id.call_row_number);
        // The title is written only for a non-empty name: "Ann" with a count of 3 shows "Ann (3)",
        // and it turns red only when the status column is "1".
        if (this.call_num != null && remoteName!=null && !"".equals(remoteName)) {
        	StringBuilder showTitle = new StringBuilder(remoteName);
    		showTitle.append(" (").append(amount).append(")");
            this.call_num.setText(showTitle.toString());
            if(callStatue.equals("1")){
        		this.call_num.setTextColor(Color.RED);
        	}
        }
            
        this.call_timestamp = (TextView)v.findViewById(R.id.call_row_timestamp);
        if (this.call_timestamp != null) {
        	this.call_timestamp.setText(timestamp);
        }
        
        
        //call row listener
        view = v;
        // All touches on the row go to this listener, which feeds them to its GestureDetector;
        // taps, flings and long presses are handled in its callbacks.
        view.setOnTouchListener(new gestureListener(context,remoteID,remoteName,carrier));
        
        view.setFocusable(true);
        view.setClickable(true);
        view.setLongClickable(true);
        
        //call detail button.
        call_detail.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Recents recents = (Recents) Recents.recentsActivity;
				recents.showCallDetail(remoteID,carrier);
			}
        });
        
        return v;
    }

    //[begin]responseForGestureAndMenu
    class gestureListener extends ClickGestureListener{
    	private GestureDetector gd;
    	private String remoteID = "";
		private String remoteName = "";
		private String carrier = "";
		private Context context;
		
		public gestureListener(Context context,String remoteID, String remoteName, String carrier){
			super();
			// The listener passes itself to the detector, so the detector's callbacks land in the
			// methods below.
			gd = new GestureDetector(this);
			gd.setIsLongpressEnabled(true);
			this.remoteID = remoteID;
			this.remoteName = remoteName;
			this.carrier = carrier;
			this.context = context;
		}
		
		@Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning the detector's result tells the view whether the touch was consumed.
            return gd.onTouchEvent(event);
        }
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			VnetLog.d(TAG, "onSingleTapUp");
			// The tab switches to "Calls" on every tap, but a call is placed only when the carrier
			// is "isPhoneCall".
			Luncher.tabHost.setCurrentTabByTag("Calls");
			if(carrier.equals("isPhoneCall")){
				DialPadActivity dialPadActivity = (DialPadActivity)DialPadActivity.dialActivity;
				dialPadActivity.makePhoneCall(remoteID);
			}
            return true;
		}
		
		@Override
  		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, final float velocityY) {
  			VnetLog.d(TAG, "onFling");
  			new	AlertDialog.Builder(context)
			.setMessage("Do you want to clear call history about " + remoteName + " ?")
       		.setNegativeButton("No",new DialogInterface.OnClickListener() {
       			public void onClick(DialogInterface dialog, int which) {
       			}
       		})
       		.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
       			public void onClick(DialogInterface dialog,int whichButton) {
       				Recents recents = (Recents)Recents.recentsActivity;
       				recents.deleteOneCall(remoteID);
       			}
       		}).show();
  			return true;
  		}
		@Override
		public void onLongPress(MotionEvent e) {
			VnetLog.d(TAG, "onLongPress");
			// The long-press menu receives this row's remote ID, name and carrier so that every
			// action in it targets the same entry.
			CustomDialog dialog=new CustomDialog(context,R.style.dialog,remoteID,remoteName,carrier);
			dialog.show();
		}
  	}
    //[end]
    public static String getShowName(String name){
    	// Drops "com" and "cn" segments and joins the rest; a "com" segment also removes the last
    	// character already collected. For example, "ab.cn" gives "ab" and "ab.com" gives "a".
    	String[] str = name.split("\\.");
    	StringBuilder sb = new StringBuilder();
    	for(int i = 0;i<str.length;i++){
    		if(!str[i].equals("com") && !str[i].equals("cn")){
    			sb.append(str[i]);
    		}else if(!str[i].equals("cn")){
    			sb.deleteCharAt(sb.length() - 1);
    		}
    	}
    	return sb.toString();
    }
    
    //Custom Dialog
    class CustomDialog extends Dialog {
    	
        public TextView tv_call,tv_sms,tv_detail,tv_add,tv_delete,tv_edit_name;
        private String remoteID = "";
		private String remoteName = "";
		private String carrier = "";
		private Context context;
        
        public CustomDialog(Context context, int theme, String remoteID, String remoteName, String carrier) {
            super(context, theme);
            this.context = context;
            this.remoteID = remoteID;
			this.remoteName = remoteName;
			this.carrier = carrier;
        }
        
        /**
         * This constructor leaves carrier as "", so onCreate shows the SMS and add entries.
         */
        public CustomDialog(Context context, String remoteID, String remoteName) {
            super(context);
            this.context = context;
            this.remoteID = remoteID;
            this.remoteName = remoteName;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.calls_dialog);
            setTitle("Custom Dialog");
            // Get the views defined in calls_dialog.xml
            
            tv_call = (TextView) findViewById(R.id.call);     
            tv_sms = (TextView) findViewById(R.id.sms);
            tv_detail = (TextView) findViewById(R.id.detail);
            tv_add = (TextView) findViewById(R.id.add);
            tv_delete = (TextView) findViewById(R.id.delete);
            tv_edit_name = (TextView) findViewById(R.id.edit_name);
            
            // SMS and add entries are hidden for phone calls and shown for any other carrier.
            if(carrier.equals("isPhoneCall")){
            	tv_sms.setVisibility(View.GONE);
            	tv_add.setVisibility(View.GONE);
            }else{
            	tv_sms.setVisibility(View.VISIBLE);
            	tv_add.setVisibility(View.VISIBLE);
            }
            
            tv_call.setOnClickListener(new clickListener());
            tv_sms.setOnClickListener(new clickListener());
            tv_detail.setOnClickListener(new clickListener());
            tv_add.setOnClickListener(new clickListener());
            tv_delete.setOnClickListener(new clickListener());
            tv_edit_name.setOnClickListener(new clickListener());
        }
        
        class clickListener implements View.OnClickListener{
        	
			@Override
			public void onClick(View v) {
				// Clicks are matched by view identity against the fields assigned in onCreate.
				if(v==tv_call){
					Luncher.tabHost.setCurrentTabByTag("Calls");
					if(carrier.equals("isPhoneCall")){
						DialPadActivity dialPadActivity = (DialPadActivity)DialPadActivity.dialActivity;
						dialPadActivity.makePhoneCall(remoteID);
					}
					CustomDialog.this.dismiss();
				}else if(v==tv_sms){
					// For phone calls the SMS entry only shows an attention dialog; for other
					// carriers it closes the menu without further action.
					if(carrier.equals("isPhoneCall")){
						Consts.Methods.showDialog(Recents.recentsActivity,
								context.getText(R.string.Attention).toString(),
								context.getText(R.string.Attention_31).toString());
					}
					CustomDialog.this.dismiss();
					return;
				}else if(v==tv_detail){
					Recents recents = (Recents) Recents.recentsActivity;
					recents.showCallDetail(remoteID,carrier);
					CustomDialog.this.dismiss();
				}else if(v==tv_add){
					
					CustomDialog.this.dismiss();
				}else if(v==tv_delete){
					Recents recents = (Recents)Recents.recentsActivity;
	 				recents.deleteOneCall(remoteID);
	 				CustomDialog.this.dismiss();
 					return;
				}else if(v==tv_edit_name){
					// The edit dialog is shown before this menu is dismissed and keeps its own
					// copy of the remote ID and name.
					EditDialog editDialog = new EditDialog(context,R.style.dialog,remoteID,remoteName);
					editDialog.show();
					CustomDialog.this.dismiss();
				}
			}
        	
        }

        protected void onStop(){
        	// Only logs when the dialog stops.
        	VnetLog.d(TAG, "CallsAdapter; CustomDialog  onStop() +++++++++++++++++++++++++++");
        }
    }
    
    class EditDialog extends Dialog {
    	private TextView descriptionTv;
    	private Button btOk, btNo;
    	private EditText displaynameEv;
    	private String remoteID = "";
		private String remoteName = "";
		private Context context;
    	
        public EditDialog(Context context, int theme,String remoteID, String remoteName) {
            super(context, theme);
            this.context = context;
            this.remoteID = remoteID;
            this.remoteName = remoteName;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.edit_dialog);
            setTitle("Custom Dialog");
            descriptionTv  = (TextView) findViewById(R.id.description);
            displaynameEv  = (EditText) findViewById(R.id.edit_displayname);
            btOk  = (Button) findViewById(R.id.edit_ok);
            btNo  = (Button) findViewById(R.id.edit_no);
                      
            btOk.setOnClickListener(new clickListener());
            btNo.setOnClickListener(new clickListener());
            
            // The field starts with the current name in the dark grey colour and turns black once
            // the text changes.
            displaynameEv.setText(remoteName);
            displaynameEv.setTextColor(context.getResources().getColor(R.color.darkgrey));
            displaynameEv.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

            displaynameEv.addTextChangedListener(new TextWatcher(){
	            	
	    			@Override
	    			public void onTextChanged(CharSequence s, int start, int before,
	    					int count) {
	    				// This runs on every edit. Illegal text raises an alert each time, and
	    				// text longer than 16 characters also loses its last character. Because
	    				// setText triggers this watcher again, an illegal 17-character entry is
	    				// cut to 16 and then alerts once more without being cut further.
	    				if(s.length()>0){
	    					displaynameEv.setTextColor(Color.BLACK);
	    					if(!Consts.Methods.IsLegalName(s.toString())){
	    						Consts.Methods.showDialog(Recents.recentsActivity,
	    								context.getText(R.string.Attention).toString(),
	    								context.getText(R.string.Attention_28).toString());
	    						if(s.length()>16){
	    							String str = s.subSequence(0, s.length()-1).toString();
	    							displaynameEv.setText(str);
	    						}
	    					}
	    				}
	    			}

	    			@Override
	    			public void beforeTextChanged(CharSequence s, int start,
	    					int count, int after) {
	    				
	    			}

	    			@Override
	    			public void afterTextChanged(Editable s) {
	    				
	    			}
	    			
	    		     });
        }
        
        class clickListener implements View.OnClickListener{
        	
			@Override
			public void onClick(View v) {
				if(v==btOk){
					String displayname = displaynameEv.getText().toString();
					// An empty name shows an alert and keeps the dialog open, so nothing is saved.
					if(displayname==null||"".equals(displayname)){
						Consts.Methods.showDialog(Recents.recentsActivity,
								context.getText(R.string.Attention).toString(),
								context.getText(R.string.Attention_12).toString());
						return;
					}
					// An illegal name shows the same alert as typing it and keeps the dialog open.
					if(!Consts.Methods.IsLegalName(displayname)){
						Consts.Methods.showDialog(Recents.recentsActivity,
								context.getText(R.string.Attention).toString(),
								context.getText(R.string.Attention_28).toString());
						return;
					}
					// The new name is written by remote ID, so every call record stored under that
					// ID is renamed in one step.
					DatabaseManager dbManager = new DatabaseManager(context);	
					dbManager.updateCallDisplayname(remoteID, displayname);
					EditDialog.this.dismiss();
				}else if(v==btNo){
					EditDialog.this.dismiss();
				}
			} 
        }
        
        protected void onStop(){
        	VnetLog.d(TAG, "CallsAdapter; EditDialog +++++++++++++++++++++++++++");
        }
    }
    
    /**
     * With an empty body, content-change notifications from the cursor do nothing in this adapter.
     */
    @Override
	protected void onContentChanged() {

	}
}
