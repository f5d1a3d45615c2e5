/*
 * Shows details of one map file and, on request, queues its download with the system
 * DownloadManager and records it in the app's content provider. All inputs come from the arguments
 * mapName, mapSize, mapStatus, mapBasePath, mapPath, mapRawSize and mapStamp, which the caller
 * must set because newInstance adds none. The download button deletes any earlier local copy,
 * enqueues the request and inserts a row chosen by file extension. It then notifies the hosting
 * activity through OnMapfileDownloadListener and closes the dialog.
 */
package ibc.mobile.aispilot.dialogs;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ibc.mobile.aispilot.R;
import ibc.mobile.aispilot.database.IbcProvider;

import java.io.File;

public class MapfileDownloadDialogFragment extends DialogFragment {

	public interface OnMapfileDownloadListener{
		public void onMapfileDownloadInit();
	}
	
	private final static String MAPNAME = "mapName";
	
			
	//Declarando as variáveis
	public OnMapfileDownloadListener mCallback;

	  @Override
	  public void onAttach(Activity activity){
	      super.onAttach(activity);

	      //Certifique-se de que a atividade de hospedagem implementa a interface de retorno
	      try {
	          //Instancie a interface do listener para que possamos enviar eventos para o host
	          mCallback = (OnMapfileDownloadListener) activity;
	      } catch (ClassCastException e){
	          //A atividade não implementa a interface então lance exeção
	          throw new ClassCastException(activity.toString() +
	                  " must implement OnMapfileDownloadListener");
	      }
	  }

	  @Override
	  public void onDetach(){
	      super.onDetach();
	      mCallback = null;
	  }
	  
	  
	  public static MapfileDownloadDialogFragment newInstance() {
		  MapfileDownloadDialogFragment frag = new MapfileDownloadDialogFragment();
	        return frag;
	  }
	  
	  
	  @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {
	      View view = inflater.inflate(
	    		  R.layout.fragment_dialog_mapfile_download, container);

	      TextView mapNameView = (TextView) view.findViewById(R.id.mapNameView);
	      TextView mapSizeView = (TextView) view.findViewById(R.id.mapSizeView);
	      TextView msgDownloadView = (TextView) view.findViewById(R.id.msgDownloadView);
	      
	      Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
	      Button downloadButton = (Button) view.findViewById(R.id.downloadButton);

	      // título do diálogo
	      getDialog().getWindow().setTitle(getActivity().getResources().getString(R.string.app_name)
	              + " - " + getActivity().getResources().getString(R.string.msg_downloading));
	              
	              
	      // Status 1 hides the download button and shows the already-have-map message, 2 relabels
	      // the button as update, and 4 hides it and shows a downloading message; any other value
	      // keeps the plain download button.
	      int mapStatus = getArguments().getInt("mapStatus");
	      if(mapStatus == 1){
	    	  	downloadButton.setVisibility(View.GONE);
	    	  	msgDownloadView.setText(getActivity().getResources().getString(R.string.msg_already_map));
	      }else if(mapStatus == 2)
	    	  downloadButton.setText(getActivity().getResources().getString(R.string.button_update));
	      else if(mapStatus == 4){
	    	  downloadButton.setVisibility(View.GONE);
	    	  msgDownloadView.setText(getActivity().getResources().getString(R.string.msg_downloading) + "...");
	      }
	      
	  
	      mapNameView.setText(getArguments().getString("mapName"));
	      mapSizeView.setText(getArguments().getString("mapSize"));
	      
	      //botão Cancelar
	      cancelButton.setOnClickListener(new View.OnClickListener() {
          	@Override
          		public void onClick(View v) {
          			dismiss();
          		}
      	  });
	      
	      //botão Download
	      downloadButton.setOnClickListener(new View.OnClickListener() {
	          	@Override
	          		public void onClick(View v) {
	          			
	          			// Apaga o mapfile existente antes
	          			File localFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
	          					+ "/" + getArguments().getString("mapName"));
	          			// Removes a previous file at the same path the request below writes to, in
	          			// the app's external Downloads folder.
	          			if (localFile.exists()) {
	          				localFile.delete();
	          			}
	          			
	          			
	          			DownloadManager mngr = (DownloadManager) getActivity().getSystemService(getActivity().DOWNLOAD_SERVICE);
    					// The source URL is the plain concatenation of mapBasePath and mapPath, so
    					// any slash between them has to be part of one of the two strings.
    					Uri uri = Uri.parse(getArguments().getString("mapBasePath") + getArguments().getString("mapPath"));
    					// The download is allowed on Wi-Fi or mobile data but not while roaming,
    					// and the file lands in the app's external Downloads folder with mapName
    					// as its name.
    					DownloadManager.Request request = new DownloadManager.Request(uri)
    					.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
    					.setAllowedOverRoaming(false)
    					.setTitle(getResources().getString(R.string.label_downloading) + " " + getArguments().getString("mapName"))
    					.setDescription(getActivity().getResources().getString(R.string.app_name) + " - "
    					+ getResources().getString(R.string.msg_downloading))
    					.setShowRunningNotification(true)
    					.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, getArguments().getString("mapName"));
    					
    					// The id returned by enqueue is saved in the inserted row as download_id.
    					long download_id = mngr.enqueue(request);
    					
    					System.out.println("DOWNLOAD: " + download_id);
    					
    					// Takes everything from the last dot, lower-cased, so "Region.MAP" gives
    					// ".map"; a name without a dot makes lastIndexOf return -1 and substring
    					// throw.
    					String fileType = getArguments().getString("mapName").substring(getArguments().getString("mapName").lastIndexOf(".")).toLowerCase();
    					
    					System.out.println("DOWNLOAD MAPNAME " + getArguments().getString("mapName"));
    					System.out.println("DOWNLOAD SAVING DATABASE " + fileType);
    					
    					// A .map file is recorded in MAP_URI with showing set to 1, and a .zip in
    					// TILEMAP_URI with tilecount 0 and showing 0; both are marked downloaded
    					// as soon as they are queued. Any other extension is queued but gets no
    					// row.
    					if(fileType.equals(".map")){
    						ContentValues initialValues = new ContentValues();
    						initialValues.put("name", getArguments().getString("mapName"));
    						initialValues.put("size", getArguments().getLong("mapRawSize"));
    						initialValues.put("stamp", getArguments().getString("mapStamp"));
    						initialValues.put("downloaded", 1);
    						initialValues.put("download_id", download_id);
    						initialValues.put("showing", 1);
    						getActivity().getContentResolver().insert(IbcProvider.MAP_URI, initialValues);
    					}else if(fileType.equals(".zip")){
    						ContentValues initialValues = new ContentValues();
    						initialValues.put("name", getArguments().getString("mapName"));
    						initialValues.put("size", getArguments().getLong("mapRawSize"));
    						initialValues.put("stamp", getArguments().getString("mapStamp"));
    						initialValues.put("tilecount", 0);
    						initialValues.put("downloaded", 1);
    						initialValues.put("download_id", download_id);
    						initialValues.put("showing", 0);
    						getActivity().getContentResolver().insert(IbcProvider.TILEMAP_URI, initialValues);
    					}
	                
	                // The listener is told after the row is inserted, and only while the fragment
	                // is attached.
	                if(mCallback != null)
	                	mCallback.onMapfileDownloadInit();
	                
	                dismiss();

	          		}
          	  });
	      
	      
	      return view;
	  }

}
