/*
 * Reads the device contacts on a background thread and shows those with a phone number in a list.
 * Each row holds the contact's first organization, first mobile, fax and other number, first email
 * and first postal address. The worker thread fills the shared mobContacts list, then posts a
 * message so loadDataHandler attaches the adapter on the main thread and dismisses the wait dialog
 * opened in onCreate. The "OperType" extra picks the mode. In "0", tapping a row opens AddActivity
 * with the contact's fields in the page URL. In "1", the selected rows are written Base64-encoded
 * to a CSV file and uploaded.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dorteren.cn31360.adapter.MobContactAdapter;
import com.dorteren.cn31360.model.MobContact;
import com.dorteren.cn31360.util.CsvUtils;
import com.dorteren.commpv1.DcnParams.RequestParams;

import dcn.libs.HttpConnection.DcnAsyncHttpResponse.OnDcnAsyncHttpResponseStr;
import dcn.libs.HttpConnection.DcnHttpConnection;

import info.ineighborhood.cardme.util.Base64;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MobContactsActivity extends Activity {
	
	ListView lvContacts;
	Button btnBack,btnSelectAll,btnUnSelectAll,btnOK;
	private AlertDialog waitDialog;
	private List<MobContact> mobContacts;
	private MobContactAdapter adapter;
	/**
	 * Read once from the intent in onCreate and passed to the adapter. A value other than "0" or
	 * "1" leaves the three action buttons visible but without listeners, and rows not clickable.
	 */
	private String OperType; // 0，查看；1，导入

	private Thread mThread;
	/**
	 * Runs on mThread, not the UI thread, so it only fills mobContacts and signals
	 * loadDataHandler. It makes one contacts query, then four Data queries per contact.
	 */
	Runnable loadData = new Runnable() {

		@Override
		public void run() {
			Cursor cursor = null, subCursor = null;
			try {
              // Replaces the field before any row is added, so the handler and click listeners
              // only ever see the list built by this run.
              mobContacts =new ArrayList<MobContact>();

              // Sort letter of the last contact kept, so only the first kept contact of each
              // letter group carries a header key.
              String okey="";
			  ContentResolver cr = getContentResolver();  
		      // Sorting by sort key with localized collation keeps contacts with the same first
		      // letter next to each other, which the okey grouping below depends on.
		      cursor = cr.query(Contacts.CONTENT_URI, new String[]{Contacts._ID,Contacts.DISPLAY_NAME,Contacts.SORT_KEY_PRIMARY}, null, null, Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc");
		      if (cursor!=null) { 
		    	  String name,key,mobile,phone,fax,email,address,contactId,org; 
                  
			      while (cursor.moveToNext()) {  
			    	  contactId=cursor.getString(0);
			    	  name=cursor.getString(1);
			    	  key=cursor.getString(2);
			    	  // A contact without a display name has no sort key either: it is listed
			    	  // with an empty name and no letter header.
			    	  if (name==null) { name=""; }
			    	  // Only the first character is kept, upper-cased. For example, a sort key of
			    	  // "li si" gives "L".
			    	  key=(key==null || key.equals("")) ? "" : key.substring(0, 1).toUpperCase();
			    	  
			    	  org="";
		              // Only the DATA1 value of the first organization row is used. The contact id
		              // is concatenated straight into the selection.
		              subCursor = cr.query(Data.CONTENT_URI, new String[]{Data.DATA1},
		                             Data.CONTACT_ID + " = " + contactId + " AND " + Data.MIMETYPE + " = '" + CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'", null, null);  
		              while (subCursor.moveToNext()) {  
		            	  org=subCursor.getString(0);
		                  break;
		              }  
		              subCursor.close();
			    	  
			    	  mobile="";
			    	  phone="";
			    	  fax="";
		              // The first mobile, first work or home fax and first number of any other
		              // type are each kept, with spaces removed. For example, "138 1234 5678"
		              // becomes "13812345678".
		              subCursor = cr.query(Phone.CONTENT_URI,new String[]{Phone.TYPE,Phone.NUMBER}, Phone.CONTACT_ID + " = " + contactId, null, null);  
		              while (subCursor.moveToNext()) {
		            	  
		            	  if (subCursor.getInt(0) == Phone.TYPE_MOBILE){
		            		  if (mobile.equals("")){
			            		  mobile=subCursor.getString(1).replaceAll(" ", "");
		            		  }
		            	  } else if ((subCursor.getInt(0) == Phone.TYPE_FAX_WORK) || (subCursor.getInt(0) == Phone.TYPE_FAX_HOME)){
		            		  if (fax.equals("")){
			            		  fax=subCursor.getString(1).replaceAll(" ", "");
		            		  }
		            	  }else{
		            		  if (phone.equals("")){
			            		  phone=subCursor.getString(1).replaceAll(" ", "");
		            		  }
                          }
		              }  
		              subCursor.close(); 
			    	  
			    	  email="";
		              // Only the first email address row is taken; a contact without one keeps the
		              // empty string.
		              subCursor = cr.query(Email.CONTENT_URI, new String[]{Email.ADDRESS},
			                             Email.CONTACT_ID + " = " + contactId, null, null);  
		              while (subCursor.moveToNext()) {  
		            	  email=subCursor.getString(0);
		                  break;
		              }  
		              subCursor.close(); 
			    	  
			    	  address="";
		              // The first postal row is joined as country, region, city and street with no
		              // separators, skipping null parts. For example, a null country with region
		              // "A", city "B" and street "C" gives "ABC".
		              subCursor = cr.query(StructuredPostal.CONTENT_URI, new String[]{StructuredPostal.COUNTRY,StructuredPostal.REGION,StructuredPostal.CITY,StructuredPostal.STREET},
			                             StructuredPostal.CONTACT_ID + " = " + contactId, null, null);  
		              while (subCursor.moveToNext()) {  
		            	  if (subCursor.getString(0)!=null) { address=subCursor.getString(0);}
		            	  if (subCursor.getString(1)!=null) { address=address+subCursor.getString(1);}
		            	  if (subCursor.getString(2)!=null) { address=address+subCursor.getString(2);}
		            	  if (subCursor.getString(3)!=null) { address=address+subCursor.getString(3);}
		                  break;
		              }  
		              subCursor.close(); 
		              
		              // Contacts with neither a mobile nor another phone number are dropped even
		              // if they have a fax or email. They also do not advance okey.
		              if ((!mobile.equals("")) || (!phone.equals(""))){
		            	  MobContact mobContact=new MobContact();
		            	  mobContact.setContactId(contactId);
		            	  if (!okey.equals(key)) {
		            		  mobContact.setKey(key);
		            		  okey=key;
		            	  } else {
		            		  mobContact.setKey("");
		            	  }
		            	  mobContact.setOrg(org);
		            	  mobContact.setName(name);
		            	  mobContact.setMobile(mobile);
		            	  mobContact.setPhone(phone);
		            	  mobContact.setFax(fax);
		            	  mobContact.setEmail(email);
		            	  mobContact.setAddress(address);
		            	  mobContacts.add(mobContact);
		              }
			      }  
				  cursor.close(); 
		      }
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (subCursor != null) {
					subCursor.close();
				}
			}
	
			// Sent even after an exception, so the handler always runs and dismisses the dialog,
			// possibly with a partly filled list.
			Message message = loadDataHandler.obtainMessage();  
			loadDataHandler.sendMessage(message);  		
		}
	};

	private Handler loadDataHandler = new Handler(){  

		 @Override  
		 public void handleMessage(Message msg) {   
				// With no rows the list view keeps no adapter and stays empty.
				if (mobContacts.size()>0) {
					setAdapter(mobContacts);					
				}
				
		        waitDialog.dismiss(); 
		 }
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mob_contacts);
		
		lvContacts = (ListView) findViewById(R.id.lvContacts);
		btnBack = (Button) findViewById(R.id.btnBack);		
		btnSelectAll = (Button) findViewById(R.id.btnSelectAll);
		btnUnSelectAll = (Button) findViewById(R.id.btnUnSelectAll);
		btnOK = (Button) findViewById(R.id.btnOK);
		 
        btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});	

        OperType = getIntent().getStringExtra("OperType");
        
        // View mode: the selection buttons are hidden and a row tap prefills an add page instead.
        if (OperType.equals("0")){
        	btnSelectAll.setVisibility(View.GONE);
	        btnUnSelectAll.setVisibility(View.GONE);
	        btnOK.setVisibility(View.GONE);
			
			lvContacts.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {					
					String html="";
					String pageName;
					pageName=getIntent().getStringExtra("pageName");
					// The page path is chosen by the "pageName" extra. A title matching none of
					// the three leaves html empty, so the URL becomes webAddr followed directly by
					// "?uk=".
					if (pageName.equals("添加客户")) {
						html="CRM/Mobile/AppCustomerAdd.aspx";
					}
					else if(pageName.equals("添加潜在客户")) {
						html="CRM/Mobile/AppPotentialCustomerAdd.aspx";
					}
					else if(pageName.equals("添加联系人")) {
						html="CRM/Mobile/AppContactAdd.aspx";
					}					
					
					MobContact mobContact;
					// The position indexes mobContacts directly because the adapter was built on
					// this same list.
					mobContact= mobContacts.get(position);
					
					Intent intent = new Intent();
					intent.setClass(MobContactsActivity.this, AddActivity.class);
					// Each contact field passes through encode, so a null field is sent as an
					// empty value. The session id is appended without encoding.
					intent.putExtra("webUrl", Global.webAddr + html + "?uk=" 
					                          + Global.sessionId
				                              + "&aOrg=" + encode(mobContact.getOrg())
				                              + "&aName=" + encode(mobContact.getName())
				                              + "&aMobile=" + encode(mobContact.getMobile())
				                              + "&aPhone=" + encode(mobContact.getPhone())
				                              + "&aFax=" + encode(mobContact.getFax())
				                              + "&aEmail=" + encode(mobContact.getEmail())
				                              + "&aAddress=" + encode(mobContact.getAddress())
				                              );
			        startActivity(intent);					
				}
			});
        }else if (OperType.equals("1")){

	        btnSelectAll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					doAllSelect(true);
				}
			});
	        
	        btnUnSelectAll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					doAllSelect(false);
				}
			});
	        
	        btnOK.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					boolean hasSelect=false;
					MobContact mobContact;	           
					// The first pass only checks that at least one row is selected before building
					// the CSV.
					int size = mobContacts.size();
	        		for (int i = 0; i < size; i++) {
	        			if (mobContacts.get(i).isSelect()){
	        				hasSelect=true;
	        				break;
	        			}
	        		}
	        		if (hasSelect) {
	     			   // Keys "1" to "7" give the column order and must match the keys used in
	     			   // each data row below.
	     			   LinkedHashMap<String, String> header = new LinkedHashMap();
	     			   header.put("1", "Org");
	     	           header.put("2", "Name");
	     	           header.put("3", "Mobile");
	     	           header.put("4", "Phone");
	     	           header.put("5", "Fax");
	     	           header.put("6", "Email");
	     	           header.put("7", "Address");

	     			   List< Map<String, String>> dataList = new ArrayList< Map<String, String>>(); 

	               	   for (int i = 0; i < size; i++) {
	            		   mobContact = mobContacts.get(i);
	   					   if (mobContact.isSelect()){
	   						   Map<String, String> data = new LinkedHashMap<String, String>();
	   						   // Values are Base64-encoded from the platform-default-charset bytes
	   						   // of each field.
	   						   data.put("1", Base64.encodeBytes(mobContact.getOrg().getBytes()));
	   						   data.put("2", Base64.encodeBytes(mobContact.getName().getBytes()));
	   						   data.put("3", Base64.encodeBytes(mobContact.getMobile().getBytes()));
	   						   data.put("4", Base64.encodeBytes(mobContact.getPhone().getBytes()));
	   						   data.put("5", Base64.encodeBytes(mobContact.getFax().getBytes()));
	   						   data.put("6", Base64.encodeBytes(mobContact.getEmail().getBytes()));
	   						   data.put("7", Base64.encodeBytes(mobContact.getAddress().getBytes()));
	   						   dataList.add(data);
	   					   }
	           		   }
	                   File file = CsvUtils.createCSVFile(dataList, header, CsvUtils.CSV_PATH, "temp.csv");
	                   
	                   String pageName=getIntent().getStringExtra("pageName");
	           		   // Replaces the field with an upload dialog, which is dismissed in both
	           		   // onDone and onError.
	           		   waitDialog = Global.showWaitDlg(MobContactsActivity.this,"正在导入数据，请耐心等待");

		       		   Map<String, String> params = new HashMap<String, String>();	

		       		   RequestParams rp = new RequestParams();
		       		   
	       		       // The file at file.getPath() is posted with an empty params map. The
	       		       // session, time and hash from RequestParams go in the query string.
	       		       DcnHttpConnection.AsyncHttpPostFileForStr(Global.webAddr + "Ajax/DcCdUploadDataManage.ashx?action=lAdd" + "&Session=" + Global.sessionId 
	       		   		+ "&Time=" + rp.getTime() + "&Hash=" + rp.getHash() + "&" + "cCode=Test", "utf-8", 1000 * 100, params, null, null , file.getPath(), null, 
	       			    new OnDcnAsyncHttpResponseStr() {
	       			   @Override
	       			   public void onDone(String str) {
	           		       waitDialog.dismiss();
        			       Toast.makeText(MobContactsActivity.this, "导入成功", Toast.LENGTH_SHORT).show();
	       			       finish();
	       			   }
	
	       			   @Override
	       			   public void onError(int statusCode, Exception e) {
	       			       // On failure the activity stays open, so the user can press OK again.
	       			       CheckError.handleExceptionError(MobContactsActivity.this, statusCode, e);
	       			       waitDialog.dismiss();
	       			   }
	       			});

	        		} else {
        				Toast.makeText(MobContactsActivity.this, "请选择需要导入的记录", Toast.LENGTH_SHORT).show();
	        		}
				}
	        });
        }

        // The dialog must exist before the thread starts, because loadDataHandler dismisses it
        // when loading ends.
        waitDialog = Global.showWaitDlg(MobContactsActivity.this,"正在加载通讯录数据，请耐心等待");  
		mThread = new Thread(loadData);  
		mThread.start(); 		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mob_contacts, menu);
		return true;
	}

	private void setAdapter(List<MobContact> mobContacts) {
		// The adapter also gets the select buttons and OperType, so row rendering can depend on
		// the mode.
		adapter = new MobContactAdapter(MobContactsActivity.this, mobContacts, btnSelectAll, btnUnSelectAll, OperType);					
		lvContacts.setAdapter(adapter);
	}	
	
	/**
	 * Sets the flag on every row and redraws the list. The null checks let it run before loading
	 * has finished without effect.
	 */
	private void doAllSelect(boolean isSelect) {
		MobContact mobContact;	
		if (mobContacts!=null) {
			int size = mobContacts.size();
			for (int i = 0; i < size; i++) {
				mobContact = mobContacts.get(i);
				mobContact.setSelect(isSelect);
			}
		}
		if (adapter!=null) {
            adapter.notifyDataSetChanged(); 
        }       
	}	
	
	/**
	 * A value for the add page's query string: URL-encoded, a missing value as empty.
	 */
	private static String encode(String value) {
		// Uses the single-argument URLEncoder.encode, which encodes with the platform default
		// charset.
		return URLEncoder.encode(value == null ? "" : value);
	}
	
}
