/*
 * Lets the user pick which feature types, points and lines, to import from a KML string, and
 * passes the choice to the hosting activity, which must implement OnImportKmlListener. newInstance
 * stores the KML and the initial ticks in the arguments. onCreateDialog builds a checkbox list
 * backed by a boolean array that the item listener edits in place. The Continue button publishes
 * that array in checkedFeat, and onDismiss calls the listener only when checkedFeat is set, so
 * Cancel ends without a callback.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import ibc.mobile.aispilot.R;

import java.util.Arrays;
import java.util.List;

public class ImportKmlDialogFragment extends DialogFragment {
	
	/**
	 * Null until Continue is pressed; once set it is the same array shown in the dialog, with
	 * index 0 for Points and 1 for Lines.
	 */
	public boolean[] checkedFeat = null;
	
	private static final String KML = "kml";
	private static final String POINTS = "points";
	private static final String LINES = "lines";

	public interface OnImportKmlListener{
		public void onImportKmlConfirm(String kml, boolean[] features);
	}
	
	
	public OnImportKmlListener mCallback;

	@Override
	public void onAttach(Activity activity){
	      super.onAttach(activity);

	      //Certifique-se de que a atividade de hospedagem implementa a interface de retorno
	      try {
	          //Instancie a interface do listener para que possamos enviar eventos para o anfitrião
	          mCallback = (OnImportKmlListener) activity;
	      } catch (ClassCastException e){
	          //A atividade não implementa a interface então lance exceção
	          throw new ClassCastException(activity.toString() +
	                  " must implement OnImportKmlListener");
	      }
	}

	  @Override
	  public void onDetach(){
	      super.onDetach();
	      mCallback = null;
	  }
	  
	  
	  public static ImportKmlDialogFragment newInstance(String kml, boolean points, boolean lines) {
		  	ImportKmlDialogFragment frag = new ImportKmlDialogFragment();
	        Bundle args = new Bundle();
	        args.putString(KML, kml);
	        args.putBoolean(POINTS, points);
	        args.putBoolean(LINES, lines);
	        frag.setArguments(args);
	        return frag;
	    }
	  
	   
	@Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        try {
			dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // A null checkedFeat means the dialog closed through Cancel, so nothing is imported.
        if((mCallback != null) && (checkedFeat != null))
        	mCallback.onImportKmlConfirm(getArguments().getString(KML), checkedFeat);
        
    }
        
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
     final String[] items = new String[]{"Points", "Lines"};
     // The order here must match items, since the multi-choice list pairs each label with the flag
     // at the same index.
     final boolean[] checkedFeatures = new boolean[]{
    		 getArguments().getBoolean(POINTS),
    		 getArguments().getBoolean(LINES)
		};
     final List<String> featureList = Arrays.asList(items);
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
	    	       .setCancelable(false)
	    	       .setIcon(R.drawable.kml_icon)
	    	       .setTitle(getActivity().getResources().getString(R.string.action_kml))
	    		   .setPositiveButton(getResources().getString(R.string.button_continue), 
	               		   new DialogInterface.OnClickListener() {
	               		   
	               		   public void onClick(DialogInterface dialog, int which) {
	               			   
	               			   // Hands over the array reference rather than a copy, so the
	               			   // listener receives exactly the ticks shown when Continue was
	               			   // pressed.
	               			   checkedFeat = checkedFeatures;
	               			   dialog.dismiss();
	               		   }
	               	    })
	               	    .setNegativeButton(getResources().getString(R.string.button_cancel), 
	               		   new DialogInterface.OnClickListener() {
	               		   
		               		   public void onClick(DialogInterface dialog, int which) {
		                           // O usuário clicou para negativar o diálogo alerta
					               dialog.dismiss();
						   }
				});
	                
	                
	    builder.setMultiChoiceItems(items,checkedFeatures, new DialogInterface.OnMultiChoiceClickListener() 
	    	    { 
	    	    	public void onClick(DialogInterface dialog, int which, boolean isChecked){ 
	    			// Updates the shared array in place; for example, unticking Lines sets index 1
	    			// to false and shows the toast "Lines false".
	    			checkedFeatures[which]=isChecked; 
	    			final String currentItem=featureList.get(which); 
	    			Toast.makeText(getActivity(), currentItem + " " + isChecked, Toast.LENGTH_SHORT).show(); 
	    			
	    			} 
	    }); 
	    
	    return builder.create();
	}

}
