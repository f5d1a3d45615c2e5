/*
 * Shows a floating, movable panel with one text taken from the "datapacket" argument, which the
 * caller must set, since newInstance adds none. Touches outside the window reach the screen behind
 * it, and dragging the panel's layout moves the whole dialog window.
 */
package ibc.mobile.aispilot.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import ibc.mobile.aispilot.R;

public class InfoDialogFragmentDraggable extends DialogFragment {
	private TextView dataView;
	private ImageView closeButton;
	
	@SuppressWarnings("unused")
	private String filename;
	
	public InfoDialogFragmentDraggable() {
	}
	
	public static InfoDialogFragmentDraggable newInstance() {
		InfoDialogFragmentDraggable frag = new InfoDialogFragmentDraggable();
		return frag;
	}
		
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View layout = inflater.inflate(
					R.layout.fragment_dialog_info, container);
	
			dataView = (TextView) layout.findViewById(R.id.dataView);
			closeButton = (ImageView) layout.findViewById(R.id.infoCloseButton);
			
			//Sem barra de título; toques fora da janela passam para trás dela
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
	        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
			// Exibe o infoFile
			dataView.setText(getArguments().getString("datapacket", "Without Data"));
			
			//Move Data Packet Window
			layout.setOnTouchListener(new View.OnTouchListener()
	        {
	            // orgX and orgY hold where the finger first touched inside the layout; offsetX and
	            // offsetY hold the resulting window position.
	            int orgX, orgY;
	            int offsetX, offsetY;
	            public boolean onTouch(View v, MotionEvent event) {
	                switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                    // getX and getY are relative to the touched view, not to the screen.
	                    orgX = (int) event.getX();
	                    orgY = (int) event.getY();
	                    break;
	                case MotionEvent.ACTION_MOVE:
	                    // Subtracting the grab point keeps that point under the finger: touched at
	                    // (40, 20) in the layout with the finger now at screen (300, 500), the
	                    // window moves to (260, 480).
	                    offsetX = (int) event.getRawX() - orgX;
	                    offsetY = (int) event.getRawY() - orgY;
	                    WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();  
	                    // With TOP|LEFT gravity, x and y count from the screen's top-left corner,
	                    // which the raw coordinates above also use.
	                    p.gravity = Gravity.TOP | Gravity.LEFT;
	                    p.x = offsetX;
	                    p.y = offsetY;
	                    getDialog().getWindow().setAttributes(p);
	                    break;
	                case MotionEvent.ACTION_UP:
	                    break;
	                }
	                // Returning true claims the gesture, so the later MOVE events of the same
	                // touch reach this listener.
	                return true;
	            }
	        });
	
			closeButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					dismiss();
	
				}
			});
			return layout;
	}
}
