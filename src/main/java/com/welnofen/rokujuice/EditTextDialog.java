/*
 * Shows a dialog with a title, a message, a text field seeded from the constructor, OK and Cancel
 * buttons, and two optional buttons. The function code given to the constructor picks which
 * optional button is visible: FUNCTION_SEARCH_NOW shows Search Now, FUNCTION_SCAN shows Scan, and
 * FUNCTION_SIMPLE or any other value shows neither. OK, Search Now and Scan each pass the current
 * text to a matching ReadyListener callback and then dismiss the dialog, while Cancel only
 * dismisses it. The views are looked up in onCreate, so the text field exists only once the dialog
 * has been created.
 */
package com.welnofen.rokujuice;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EditTextDialog extends Dialog
{
	public final static int FUNCTION_SIMPLE = 1;
	public final static int FUNCTION_SCAN = 3;
	public final static int FUNCTION_SEARCH_NOW = 2;

	EditText etText;
	TextView tvMessage;
	private String label, message;
	private String text;
	private ReadyListener readyListener;
	
	boolean doSearch;
	boolean doScan;

	public EditTextDialog(Context context, String label, String message, String text, ReadyListener readyListener, int function)
	{
		super(context);
		
		this.text = text; 
		this.label = label;
		this.message = message;
		this.readyListener = readyListener;
		this.doSearch = false;
		this.doScan = false;
		
		// A single function code is compared against each constant, so at most one of the two
		// flags ends up true.
		if(function == FUNCTION_SEARCH_NOW)
			this.doSearch = true;

		if(function == FUNCTION_SCAN)
			this.doScan = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edittext );
		setTitle(label); 

		Button buttonOK = (Button) findViewById(R.id.btOK);
		buttonOK.setOnClickListener(new OKListener());
		Button buttonCancel = (Button) findViewById(R.id.btCancel);
		buttonCancel.setOnClickListener(new CancelListener());
		Button buttonSearchNow = (Button) findViewById(R.id.btSearchNow);
		buttonSearchNow.setOnClickListener(new SearchNowListener());
		Button buttonScan = (Button) findViewById(R.id.btScan);
		buttonScan.setOnClickListener(new ScanListener());
		
		// GONE is used rather than INVISIBLE, so a hidden button takes no space in the layout.
		if(doSearch)
			buttonSearchNow.setVisibility(View.VISIBLE);
		else
			buttonSearchNow.setVisibility(View.GONE);

		if(doScan)
			buttonScan.setVisibility(View.VISIBLE);
		else
			buttonScan.setVisibility(View.GONE);

		etText = (EditText) findViewById(R.id.etText);
		etText.setText(text);
		tvMessage = (TextView) findViewById(R.id.tvMessage);
		tvMessage.setText(message);    	       
	}

	private class CancelListener implements android.view.View.OnClickListener
	{
		public void onClick(View v)
		{
			EditTextDialog.this.dismiss();
		}            
	}

	private class OKListener implements android.view.View.OnClickListener
	{
		public void onClick(View v)
		{
			// The callback runs before dismiss, while the dialog is still showing.
			readyListener.ready(String.valueOf(etText.getText()));
			EditTextDialog.this.dismiss();
		}            
	}

	private class SearchNowListener implements android.view.View.OnClickListener
	{
		public void onClick(View v)
		{
			readyListener.readysearch(String.valueOf(etText.getText()));
			EditTextDialog.this.dismiss();
		}            
	}

	private class ScanListener implements android.view.View.OnClickListener
	{
		public void onClick(View v)
		{
			readyListener.scan(String.valueOf(etText.getText()));
			EditTextDialog.this.dismiss();
		}            
	}

	/**
	 * Each confirming click calls exactly one of these methods, and Cancel calls none of them.
	 */
	public interface ReadyListener
	{
		void ready(String text);
		void readysearch(String text);
		void scan(String text);
	}
}
