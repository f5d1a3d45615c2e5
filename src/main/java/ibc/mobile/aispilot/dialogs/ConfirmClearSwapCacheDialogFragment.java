package ibc.mobile.aispilot.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ibc.mobile.aispilot.R;

/**
 * Asks the user to confirm clearing a cache. The "showing" argument picks the message and the
 * listener method; "_id" is passed through unchanged.
 */
public class ConfirmClearSwapCacheDialogFragment extends DialogFragment {
	
	public ConfirmClearSwapCacheDialogFragment(){}
	
	/**
	 * Implemented by the hosting activity. Both methods get the cache id and the "showing" value
	 * from the arguments.
	 */
	public interface ConfirmClearSwapListener{
		public void onConfirmClearSwapCache(Integer cacheId,Integer showing);
		public void onConfirmOnlyClearCache(Integer cacheId,Integer showing);
	}
	
	//Declarando as variáveis
	public ConfirmClearSwapListener mCallback;

	/**
	 * The host must implement ConfirmClearSwapListener, or attaching fails with
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		//Certifique-se de que a atividade de hospedagem implementa a interface de retorno
		try {
			//Instancie a interface do listener para que possamos enviar eventos para o host
			mCallback = (ConfirmClearSwapListener) activity;
		} catch (ClassCastException exception){
			//A atividade não implementa a interface então lance exeção
			throw new ClassCastException(activity.toString() +
            " must implement ConfirmClearSwapListener");
		}
	}

	@Override
	public void onDetach(){
		super.onDetach();
		mCallback = null;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		String message = getResources().getString(R.string.msg_confirm_clear_cache);
		// Only the value 1 selects the swap message. Any other value, including a missing key read
		// as 0, keeps the clear-only message.
		if(getArguments().getInt("showing") == 1) //se o cache está sendo mostrado fica SWAP
		message = getResources().getString(R.string.msg_confirm_swap_cache);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message)
		                   
		    	   .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
		    		   @Override
		    		   public void onClick(DialogInterface dialog, int which) {
		    			   // The listener is null after detach, so a click arriving then only
		    			   // dismisses.
		    			   if(mCallback != null){
		    				   if(getArguments().getInt("showing") == 1)
		    					   //se o cache está sendo mostrado fica SWAP
		    					   mCallback.onConfirmClearSwapCache(getArguments().getInt("_id"),getArguments().getInt("showing"));
		    				   else
		    					   //se o cache NÃO está sendo mostrado fica ONLY-CACHE
		    					   mCallback.onConfirmOnlyClearCache(getArguments().getInt("_id"),getArguments().getInt("showing"));
		    			   }
		    			   dialog.dismiss();
		    		   }
		    		   
		    	   })
		    	   .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
		    		   									   // Método chamado quando a tarefa do usuário é cancelada
		    		   public void onClick(DialogInterface dialog, int id) {

		    			    dialog.dismiss();
		    		   
		    		   }
		    	   });
               
		    //cria e retorna o diálogo
		    return builder.create();
	}

}
