package ibc.mobile.aispilot.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker that opens on today's date and reports the chosen date to the hosting activity.
 */
public class DatePickerDialogFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {
	
	public static final String INI_DATE = "iniDate";
	
	private OnAisExportDatePickerListener mCallback;

	public interface OnAisExportDatePickerListener {
		public void onAisExportDateSet(int year, int month, int day);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Certifique-se de que a atividade de hospedagem implementa a interface de retorno
		try {
			// Instancie a interface do listener para que possamos enviar eventos
			mCallback = (OnAisExportDatePickerListener) activity;
		} catch (ClassCastException e) {
			// A atividade não implementa a interface então lance exeção
			throw new ClassCastException(activity.toString() + " must implement OnAisExportDatePickerListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallback = null;
	}

	/**
	 * iniDate is a time in milliseconds used as the earliest date the user can pick; 0 means no
	 * lower limit.
	 */
	public static DatePickerDialogFragment newInstance(long iniDate) {
		DatePickerDialogFragment fragment = new DatePickerDialogFragment();
		Bundle args = new Bundle();
		args.putLong(DatePickerDialogFragment.INI_DATE, iniDate);
		fragment.setArguments(args);
	    return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
	    // Use data da instância atual como data padrão
	    final Calendar calendar = Calendar.getInstance();
	    int year = calendar.get(Calendar.YEAR);
	    int month = calendar.get(Calendar.MONTH);
	    int day = calendar.get(Calendar.DAY_OF_MONTH);
	    
	    // Crie uma nova instância do DatePickerDialog e a devolva        
	    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        
	    //define as datas minimas a ser exibidas no calendário
	    if(getArguments().getLong(INI_DATE) != 0L)
	    	datePickerDialog.getDatePicker().setMinDate(getArguments().getLong(INI_DATE));
        
        return datePickerDialog;
	}

	/**
	 * DatePicker months are zero-based. One is added so the listener gets 1 to 12, e.g. January
	 * arrives as 1.
	 */
	public void onDateSet(DatePicker view, int year, int month, int day) {
		if (mCallback != null) 
			mCallback.onAisExportDateSet(year, (month + 1), day);
	}
}
