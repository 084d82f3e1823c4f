/*
 * Builds a themed dialog from a fixed layout by collecting the title, message, button texts with
 * listeners and an optional content view in a Builder, then applying them all at once in create().
 * Each setter only stores a value and returns the builder for chaining, so nothing touches views
 * until create() inflates the layout, fills or hides each part and returns a new dialog. Calling
 * create() twice yields two separate dialogs built from the same stored values.
 */
package com.cybevik.ui.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybevik.R;

public class CustomDialog extends Dialog{
	
	public CustomDialog(Context context, int theme) {
	        super(context, theme);
	}
	
	/**
	 * Holds every option until create(); fields left null make create() leave or hide the matching
	 * view, and cancelable stays true because no setter changes it.
	 */
	public static class Builder {
	    	private Context context;
	    	private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		private OnClickListener positiveListener;
		private OnClickListener negativeListener;
		private View customView;
		private boolean cancelable = true;

		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder setTitle(int titleResId) {
			// The resource text is resolved right away through the builder's context, so only the
			// string is kept, not the id.
			this.title = (String) context.getText(titleResId);
			return this;
		}
		
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}
		
		public Builder setMessage(int messageResId) {
			this.message = (String) context.getText(messageResId);
			return this;
		}
		
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(int textResId, OnClickListener listener) {
			this.positiveText = (String) context.getText(textResId);
			this.positiveListener = listener;
			return this;
		}
		
		public Builder setNegativeButton(int textResId, OnClickListener listener) {
			this.negativeText = (String) context.getText(textResId);
			this.negativeListener = listener;
			return this;
		}
		
		public Builder setContentView(View v){
			customView = v;
			return this;
		}

		public CustomDialog create() {
		        LayoutInflater inflater = (LayoutInflater) context
		                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // The dialog is final so the click handlers below can pass this same instance to
		        // the caller's listener.
		        final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
		        View layout = inflater.inflate(R.layout.custom_dialog, null);
		        dialog.addContentView(layout, new ViewGroup.LayoutParams(
		                        ViewGroup.LayoutParams.FILL_PARENT,
		                        ViewGroup.LayoutParams.WRAP_CONTENT));
		        // set the title
		        TextView titleText = (TextView) layout.findViewById(R.id.title);
		        // With no title set, the title view keeps whatever visibility the layout gives it.
		        if(title != null){
		        	titleText.setText(title);
		        	titleText.setVisibility(View.VISIBLE);
		        }
		        
		        View buttonPanel = layout.findViewById(R.id.dialog_buttons);
		        // The panel starts hidden and becomes visible only once a button gets both text
		        // and a listener, so a button with text but no listener stays out of sight.
		        buttonPanel.setVisibility(View.GONE);
		        
		        {
		        	 // set the confirm button
			        Button positiveBtn = ((Button) layout.findViewById(R.id.positive_button));
			        if (positiveText != null) {
			                positiveBtn.setText(positiveText);
			                if(positiveListener != null){
			                	positiveBtn.setOnClickListener(new View.OnClickListener() {
		
			                        // The click does not dismiss the dialog by itself; the
			                        // listener receives the dialog and BUTTON_POSITIVE and must
			                        // close it if needed.
			                        public void onClick(View v) {
			                                positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			                        }
			                	});
			                	positiveBtn.setVisibility(View.VISIBLE);
			                	buttonPanel.setVisibility(View.VISIBLE);
			                }
			        }else{
			        	positiveBtn.setVisibility(View.GONE);
			        }
		        }
		        {
		        	// set the cancel button
			        Button negativeBtn = ((Button) layout.findViewById(R.id.nagative_button));
			        // The positive button's rules apply here too: text alone only sets the label,
			        // and the button and panel are shown only when a listener is also given.
			        if (negativeText != null) {
			                negativeBtn.setText(negativeText);
			                if(negativeListener != null){
			                    	negativeBtn.setVisibility(View.VISIBLE);
			                        negativeBtn.setOnClickListener(new View.OnClickListener() {
			                                public void onClick(View v) {
			                                    	negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			                                }
			                        });
			                    	negativeBtn.setVisibility(View.VISIBLE);
			                    	buttonPanel.setVisibility(View.VISIBLE);
			                }
			        }else{
			            	layout.findViewById(R.id.nagative_button).setVisibility(View.GONE);
			        }
		        }
		       
		        
		        // set the content message
		        if (message != null) {
		                ((TextView) layout.findViewById(R.id.message)).setText(message);
		        } else if (customView != null) {
		                // if no message set
		                // add the contentView to the dialog body
		                ((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
		                // A view can have only one parent, so a view still attached elsewhere is
		                // detached first or addView would throw; the custom view is used only when
		                // no message was set.
		                if (customView.getParent() != null) {
		                	((ViewGroup) customView.getParent()).removeView(customView);
		                }
		                ((LinearLayout) layout.findViewById(R.id.content)).addView(customView);
		        }
		        // The inflated layout becomes the dialog's content before the cancelable flag is
		        // applied, and the dialog is returned without being shown.
		        dialog.setContentView(layout);
		        dialog.setCancelable(cancelable);
		        return dialog;
		}
	}
}
