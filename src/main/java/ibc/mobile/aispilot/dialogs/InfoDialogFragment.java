/*
 * Shows a borderless information panel at the bottom of the screen with a main text and an
 * optional extra line, closed by its own button. The texts come from the "info" and "addinfo"
 * arguments, which the caller must set, since newInstance adds none.
 */
package ibc.mobile.aispilot.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import ibc.mobile.aispilot.R;

public class InfoDialogFragment extends DialogFragment {
	
	private TextView dataView;
	private TextView addDataView;
	private ImageButton closeButton;
	
	@SuppressWarnings("unused")
	private String filename;
	
	public InfoDialogFragment() {
	}
	
	public static InfoDialogFragment newInstance() {
		InfoDialogFragment frag = new InfoDialogFragment();
		return frag;
	}
		
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View layout = inflater.inflate(
					R.layout.fragment_dialog_info, container);
	
			dataView = (TextView) layout.findViewById(R.id.dataView);
			addDataView = (TextView) layout.findViewById(R.id.addDataView);
			closeButton = (ImageButton) layout.findViewById(R.id.infoCloseButton);
			
			//Sem barra de título e sem escurecer o fundo
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
	        // Clearing the dim flag leaves the screen behind the panel at full brightness.
	        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	        //alinha na parte inferior da tela
	        getDialog().getWindow().setGravity(Gravity.BOTTOM);
		
			// Exibe o infoFile
			dataView.setText(getArguments().getString("info", "Without Data"));
			// Missing keys fall back to "Without Data" for the main text and to an empty extra
			// line.
			addDataView.setText(getArguments().getString("addinfo", ""));
	
			closeButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					dismiss();
	
				}
			});
			return layout;
	}
}
