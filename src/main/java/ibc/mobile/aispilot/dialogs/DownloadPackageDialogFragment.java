/*
 * Asks the user whether to download an app upgrade and reports the answer to the hosting activity,
 * which must implement DownloadPackageListener. newInstance stores the version name in the
 * arguments. The two buttons only set the download flag and close the dialog, and onDismiss then
 * reads that flag to pick which listener method to call. The listener is held only between
 * onAttach and onDetach, and callbacks are skipped while it is null.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ibc.mobile.aispilot.R;

public class DownloadPackageDialogFragment extends DialogFragment {
	
	/**
	 * Stays false unless the download button was pressed, so any dismissal that doesn't go through
	 * that button ends in onCancelDownloadPackage.
	 */
	private boolean download = false;
	
	private static final String VERSION_NAME = "versionName"; 

	public interface DownloadPackageListener{
		public void onCancelDownloadPackage();
		public void onInitDownloadPackage(String versionName);
	}
	
	//Declarando as variáveis.
	public DownloadPackageListener mCallback;

	  @Override
	  public void onAttach(Activity activity){
	      super.onAttach(activity);

	      //Certifique-se de que a atividade de hospedagem implementa a interface de retorno
	      try {
	          //Instancie a interface do listener para que possamos enviar eventos para o host
	          mCallback = (DownloadPackageListener) activity;
	      } catch (ClassCastException e){
	          //A atividade não implementa a interface então lance exeção
	          throw new ClassCastException(activity.toString() +
	                  " must implement OnUsuarioSavedListener");
	      }
	  }

	  @Override
	  public void onDetach(){
	      super.onDetach();
	      mCallback = null;
	  }
	  
	  
	  /**
	   * The version name is later handed back unchanged through onInitDownloadPackage.
	   */
	  public static DownloadPackageDialogFragment newInstance(String versionName) {
		  	DownloadPackageDialogFragment frag = new DownloadPackageDialogFragment();
	        Bundle args = new Bundle();
	        args.putString(VERSION_NAME, versionName);
	        frag.setArguments(args);
	        return frag;
	    }
	
	public void onDismiss(DialogInterface dialog) {
		try {
			dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// This runs for every dismissal, whichever button or action closed the dialog, so the flag
		// set by the button handlers decides the outcome.
		if (mCallback != null) {
			if(download)
				mCallback.onInitDownloadPackage(getArguments().getString(VERSION_NAME));
			else
				mCallback.onCancelDownloadPackage();
		}
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
	    		.setIcon(android.R.drawable.alert_light_frame)
	    		.setTitle(getActivity().getResources().getString(R.string.title_app_upgrade))
	    		.setPositiveButton(getResources().getString(R.string.button_download), 
               		   new DialogInterface.OnClickListener() {
               		   
               		   public void onClick(DialogInterface dialog, int which) {
               			   // Must be set before dismiss, because dismissing triggers onDismiss,
               			   // which reads this flag.
               			   download = true;
               			   dialog.dismiss();
               		   }
               	    })
               	    .setNegativeButton(getResources().getString(R.string.button_cancel), 
               		   new DialogInterface.OnClickListener() {
               		   
	               		   public void onClick(DialogInterface dialog, int which) {
	                           // O usuário clicou para negativar o diálogo alerta
	               			   download = false;
	               			   dialog.dismiss();
               		   }
               });
	    
	    // Ajusta a mensagem exibida no diálogo
        builder.setMessage(getActivity().getResources().getString(R.string.msg_download_upgrade));
	    
	    return builder.create();
	}

}
