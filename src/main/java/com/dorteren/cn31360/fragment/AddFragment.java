/*
 * Builds the "add" menu and sends each choice to a server web form, a contacts or call-log import
 * screen, or a business-card scan. A list tap stores the chosen label in pageName, and
 * openAddWindow routes on it. The card path takes a photo to filePath, then a worker thread
 * compresses and uploads it and stores the reply in ResString. uploadHandler then opens the
 * matching form with the recognised fields, or shows a toast. pageName and filePath are shared by
 * the dialogs, the capture result and the handler, so they are saved across activity rebuilds.
 */
package com.dorteren.cn31360.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.dorteren.cn31360.AddActivity;
import com.dorteren.cn31360.CallLogActivity;
import com.dorteren.cn31360.DetailActivity;
import com.dorteren.cn31360.Global;
import com.dorteren.cn31360.MobContactsActivity;
import com.dorteren.cn31360.R;
import com.dorteren.cn31360.adapter.BusinessAdapter;
import com.dorteren.cn31360.model.BusinessList;
import com.dorteren.cn31360.model.CamVCard;
import com.dorteren.cn31360.util.CamUtil;
import com.dorteren.cn31360.util.ComUtil;
import com.dorteren.cn31360.util.ImageUtil;

import dcn.libs.Utils.DcnBitmapUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AddFragment extends Fragment {
	
	private ImageButton addSearchBtn;
	/**
	 * Menu labels; each is matched against in openAddWindow, openPage and the handler, and its
	 * index picks the icon from imgList.
	 */
	private String[] strList={"名片扫描","添加客户","添加潜在客户","添加商机","添加订单",
			                    "添加市场活动","添加联系人","添加产品","从通讯录导入数据"};
	/**
	 * Icons paired with strList by index; the build loop runs over strList, so this needs at least
	 * as many entries.
	 */
	private int[] imgList={R.drawable.c8_1,R.drawable.c1_1,R.drawable.c2_1,R.drawable.c3_1,
			                 R.drawable.c4_1,R.drawable.c5_1,R.drawable.c9_1,R.drawable.c10_1,
			                 R.drawable.c7_1};
	private BusinessAdapter businessAdapter;
	List<BusinessList> businessList;
	ListView listView1;
	/**
	 * Path the camera writes the card photo to, set just before capture and read by postFile.
	 */
	private String filePath="";//图片
	/**
	 * Label of the current choice, which drives every routing decision in this class.
	 */
	private String pageName="";
	/**
	 * Recognition reply; empty means failure.
	 */
	private String ResString="";
	private Thread mThread;
	private AlertDialog waitDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.add_view, container,false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState!=null)
		{
			filePath=savedInstanceState.getString("filePath");
			pageName=savedInstanceState.getString("pageName");
		}
		// The views are looked up through the activity, so the fragment's layout must already be
		// attached when this runs.
		listView1=(ListView)getActivity().findViewById(R.id.listViewAdd);
		addSearchBtn=(ImageButton)getActivity().findViewById(R.id.addSearchBtn);
		addSearchBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), DetailActivity.class);
				// The search button opens the map search page, passing the session id as the uk
				// parameter.
				intent.putExtra("webUrl", Global.webAddr+"Map/Mobile/MapSearchManage.aspx"+"?uk="+Global.sessionId);
				getActivity().startActivity(intent);
			}
		});
		
		businessList=new ArrayList<BusinessList>();
		for(int i=0;i<strList.length;i++)
		{
			BusinessList business=new BusinessList();
			business.setMenuName(strList[i]);
			business.setMenuImg(imgList[i]);
			businessList.add(business);
		}
		businessAdapter=new BusinessAdapter(getActivity());
		businessAdapter.setData(businessList);
		listView1.setAdapter(businessAdapter);
		businessAdapter.notifyDataSetChanged();

		// Storing the label before dispatching lets the later dialogs, openPage and the scan
		// result all read the same choice.
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				pageName=businessList.get(position).getMenuName();
				openAddWindow();
			}
		});
	}
	
	/**
	 * The activity can be rebuilt while the camera app is in front, so the photo's path and the
	 * chosen form are kept for the capture's result.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("filePath", filePath);
		outState.putString("pageName", pageName);
	}
	
	public void openAddWindow()
	{
		// The three entity labels get a source-choice dialog, while the card and import labels get
		// their own dialogs. Any other label, such as an opportunity or order, opens its form at
		// once.
		if(pageName.equals("添加客户") ||
				pageName.equals("添加潜在客户")||
				pageName.equals("添加联系人"))
		{
			alertAddFromDialog();
		}
		else if (pageName.equals("名片扫描")) {
			alertScanDialog();
		}
		else if(pageName.equals("从通讯录导入数据"))
		{
			alertImportDialog();
		}
		else
		{
			openPage();
		}
	}
	
	/**
	 * Maps pageName to a form path. A label with no match leaves html empty, so the URL is only
	 * the base address plus the uk query.
	 */
	public void openPage()
	{
		String html="";
		Intent intent = new Intent();
		if(pageName.equals("添加客户"))
				html="CRM/Mobile/AppCustomerAdd.aspx";
		else if(pageName.equals("添加潜在客户"))
			html="CRM/Mobile/AppPotentialCustomerAdd.aspx";
		else if(pageName.equals("添加商机"))
			html="CRM/Mobile/AppOpportunityAdd.aspx";
		else if(pageName.equals("添加订单"))
			html="CRM/Mobile/AppSalesOrderAdd.aspx";
		else if(pageName.equals("添加市场活动"))
			html="CRM/Mobile/AppMarketingAdd.aspx";
		else if(pageName.equals("添加联系人"))
			html="CRM/Mobile/AppContactAdd.aspx";
		else if(pageName.equals("添加产品"))
			html="CRM/Mobile/AppProductAdd.aspx";
        intent.setClass(getActivity(), AddActivity.class);
        intent.putExtra("webUrl", Global.webAddr+html+"?uk="+Global.sessionId);
        getActivity().startActivity(intent);
	}
	
	
	private void alertScanDialog()
	{
		// Picking an entry rewrites pageName, so the scan result knows which form to fill. For
		// example, index 1 gives the potential-customer label and later the potential-customer
		// form.
		final String[] ss={"添加客户","添加潜在客户","添加联系人"};
		new AlertDialog.Builder(getActivity()).setTitle("名片扫描")  
			.setItems(ss, new DialogInterface.OnClickListener() {  
		       @Override
		       public void onClick(DialogInterface dialog, int which) {
		    	    switch(which)
		    	    {
		    	        case 0: pageName="添加客户"; break;
		    	        case 1: pageName="添加潜在客户"; break;
		    	        case 2: pageName="添加联系人"; break;
		    	    }
		    	    // The file name is the current time in milliseconds, and the path is kept in
		    	    // filePath because the upload reads the photo from there.
		    	    final File file=new File(ImageUtil.IMAGE_PATH+System.currentTimeMillis()+".jpg");	    	
	    			filePath=file.getPath();

	    			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
	    			// Both scan paths use request code COMM_PHOTO_CODE. resolverResult acts on no other code.
	    			startActivityForResult(intent, ComUtil.COMM_PHOTO_CODE);
		       }
		 }).show();
	}
	
	private void alertImportDialog()
	{
		// Same three entity choices as the scan dialog, but the contacts screen is told OperType
		// "1"; the add-from dialog sends "0" instead.
		final String[] ss={"导入客户数据","导入潜在客户数据","导入联系人数据"};
		new AlertDialog.Builder(getActivity()).setTitle("从通讯录导入数据")  
			.setItems(ss, new DialogInterface.OnClickListener() {  
		       @Override
		       public void onClick(DialogInterface dialog, int which) {
		    	    switch(which)
		    	    {
		    	        case 0: pageName="添加客户"; break;
		    	        case 1: pageName="添加潜在客户"; break;
		    	        case 2: pageName="添加联系人"; break;
		    	    }
		    	    Intent intent = new Intent();   
		    	    intent.putExtra("pageName", pageName);
		    	    intent.putExtra("OperType", "1");
	  				intent.setClass(getActivity(), MobContactsActivity.class); 
	        		getActivity().startActivity(intent);  	    	
		       }
		 }).show();
	}
	
	private void alertAddFromDialog()
	{
		// The entries are handled by index: 0 call log, 1 phone contacts, 2 card scan and 3 manual
		// entry. Each path keeps the pageName set by the list tap.
		final String[] ss={"在通话记录中添加","在手机通信录中添加","通过名片扫描添加","手动添加"};
		new AlertDialog.Builder(getActivity()).setTitle(pageName)  
			.setItems(ss, new DialogInterface.OnClickListener() {  
		       @Override
		       public void onClick(DialogInterface dialog, int which) {
		    	    Intent intent = new Intent(); 
		    	    switch(which)
		    	    {
		    	        case 0: 
		    	        	intent.putExtra("pageName", pageName);
		    	        	intent.setClass(getActivity(), CallLogActivity.class); 
		        	        getActivity().startActivity(intent); 
		    	            break;
		    	        case 1: 
		    	        	intent.putExtra("pageName", pageName);
		    	            intent.putExtra("OperType", "0");
		    				intent.setClass(getActivity(), MobContactsActivity.class); 
		        	        getActivity().startActivity(intent); 
		    	            break;
		    	        case 2:   
		    	        	// Same capture setup as alertScanDialog, so the shared result handling
		    	        	// applies.
		    	        	final File file=new File(ImageUtil.IMAGE_PATH+System.currentTimeMillis()+".jpg");	    	
			    			filePath=file.getPath();
		
			    			Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    			intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			    			startActivityForResult(intent1, ComUtil.COMM_PHOTO_CODE);
		    	            break;
		    	        case 3: 
	        	        	openPage();
		    	            break;
		    	    }	    	    
		       }
		 }).show();
	}
	
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent i) {
		 // Only a successful capture is processed. A cancelled camera does nothing, and the wait
		 // dialog is never shown.
		 if (resultCode == getActivity().RESULT_OK) {
			resolverResult(i,requestCode);
		}
		super.onActivityResult(requestCode, resultCode, i);
	 }
	 
	 // Photo taken: upload it for business card recognition in the background
	 private void resolverResult(Intent data,int requestCode) {
		// The intent data is not read; the photo is found through the saved filePath.
		if(requestCode == ComUtil.COMM_PHOTO_CODE) {
			waitDialog=Global.showWaitDlg(getActivity(), "正在识别图片，请耐心等待");
			// The upload runs off the main thread because it does network I/O.
			mThread=new Thread(postFile);
			mThread.start();
		}
	 }
	 
	 Runnable postFile=new Runnable(){
			public void run(){
				// Cleared first, so any exception in compression or upload leaves it empty and the
				// handler reports failure.
				ResString="";
				try{
					// A fixed temp name is reused, so each scan overwrites the previous compressed
					// file.
					String fileName=ImageUtil.IMAGE_PATH + "temp.jpg";
					//压缩文件
					DcnBitmapUtils.compressBitmapFile(filePath, getActivity(), fileName, 1024, 768, 70);
					ResString=CamUtil.PostFile(Global.bcrAddr + "user=user@mail.example&pass=YOUR_PASSWORD&lang=2", fileName);
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				// The message is sent whether or not the upload worked; the handler decides from
				// ResString alone.
				Message  message = uploadHandler.obtainMessage();  
				uploadHandler.sendMessage(message);
				
			}
		};
		
		private Handler uploadHandler = new Handler() {  
	        public void handleMessage(Message msg) {  
	        	// The handler was created on the fragment's thread, so the UI work below runs
	        	// there and not on the worker. A fragment whose activity has gone (the user left or
	        	// the screen was rebuilt) can open no page or toast, and its wait dialog went with
	        	// that activity.
	        	if(!isAdded())
	        		return;
	        	if(!ResString.equals(""))
	        	{
	        		// The parsed card supplies the name, phone, fax, email, address and
	        		// organisation fields.
	        		CamVCard card=new CamVCard(ResString);
	    			String html="";
					// Only the three entity labels that the scan dialogs can set are mapped here.
					if(pageName.equals("添加客户"))
							html="CRM/Mobile/AppCustomerAdd.aspx";
					else if(pageName.equals("添加潜在客户"))
						html="CRM/Mobile/AppPotentialCustomerAdd.aspx";
					else if(pageName.equals("添加联系人"))
						html="CRM/Mobile/AppContactAdd.aspx";
			        Intent intent = new Intent();
			        intent.setClass(getActivity(), AddActivity.class);
			        // Recognised card fields are appended as encoded query parameters, letting the
			        // form open pre-filled.
			        intent.putExtra("webUrl", Global.webAddr+html+"?uk="+Global.sessionId+"&aName="+URLEncoder.encode(card.getName())+
			                                           "&aMobile="+URLEncoder.encode(card.getTelephone())+
			                                           "&aFax="+URLEncoder.encode(card.getFax())+"&aEmail="+URLEncoder.encode(card.getEmail())+
			                                           "&aAddress="+URLEncoder.encode(card.getAddress())+
			                                           "&aOrg="+URLEncoder.encode(card.getOrg()));
			        // Launched through the fragment, which the isAdded check above has confirmed
			        // is still attached.
			        startActivity(intent);
	        	}else
	        	{
	        		Toast.makeText(getActivity(), "名片识别失败！",Toast.LENGTH_SHORT).show();
	        	}
	        	            	
	        	// Dismissed on both the success and failure paths.
	        	waitDialog.dismiss();
	        } 
	    };
}
