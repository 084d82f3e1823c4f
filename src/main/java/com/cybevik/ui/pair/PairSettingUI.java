/*
 * Runs a settings screen with two pairing switches: a friend flag, and a school flag with the
 * chosen school name. onCreate binds the views into static fields and calls loadFilters, which
 * fetches filter descriptions, keeps index 0 as friendFilter and index 1 as schoolFilter on the
 * current user, fills the texts and, in onFinish, draws both switches. Switch taps go to
 * toggleFriend and saveSchool, which each send one setFilter request and change the local rows
 * only on success. A school picked under request 3001 comes back through onActivityResult and is
 * saved at once when the school switch is on.
 */
package com.cybevik.ui.pair;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.BaseModel;
import com.cybevik.model.ConfigItem;
import com.cybevik.model.FilterDescription;
import com.cybevik.model.User;
import com.cybevik.ui.CommonUI;
import com.cybevik.ui.setting.CustomProgressDialog;
import com.cybevik.util.SensitiveWords;

import java.util.List;

import org.apache.http.Header;

public class PairSettingUI extends CommonUI {
	
	/**
	 * All views and filters are static, so every instance and the static saveSchool share them;
	 * onCreate rebinds them each time the screen is built.
	 */
	private static User currentUser;
	private static Button friendSwitch;
    private static Button schoolSwitch;
    private static TextView schoolNameView;
    /**
     * A two-slot array whose index 0 is filled only by a successful friend toggle.
     */
    private static FilterDescription[] filterDescriptions;
    /**
     * School filter: row 0 holds the enable flag as "true" or "false", and row 1 holds the school
     * name in defaultValue and the key sent to the server.
     */
    private static FilterDescription schoolFilter = null;
    /**
     * Friend filter: row 0 holds both the on/off flag and the label shown in findText.
     */
    private static FilterDescription friendFilter;
    /**
     * Each save replaces this dialog, and the callbacks dismiss whichever dialog the field holds
     * when they finish.
     */
    private static CustomProgressDialog progressDialog;
    
    public static RelativeLayout addSchoolLayout; 
    private static RelativeLayout findLayout;
    public static TextView pairSchoolView;
    private static TextView findText;
    private static TextView setSchoolText;

    /**
     * pairs picks the views to fill. 1 fills the find row, which depends on gender, and
     * pairSchoolView; any other value fills findText and schoolNameView. The response's "json"
     * string is parsed with Gson, and indices 0 and 1 become the friend and school filters, both
     * on the current user and in the static fields.
     */
    private static void loadFilters(final int pairs, final Context parentContext) {
    	final User user = User.current();
    	    	    	
        ApiClient.getInstance().getFilterDescription(pairs, new ApiCallback() {

			@Override
			public void onSuccess(ApiResponse response) {
				String filterData = response.getString("json");
				FilterDescription[] descriptions = BaseModel.gson().fromJson(filterData, FilterDescription[].class);	
				
				if (descriptions != null && descriptions.length > 0) {
					
					user.getFilterDescription();
					user.filterDescription[0] = descriptions[0];
					user.filterDescription[1] = descriptions[1];
					
					friendFilter = user.filterDescription[0]; 
					schoolFilter = user.filterDescription[1];
					user.setFilterDescription(descriptions);
					User.current(user);
					
		if (pairs == 1) {
					setSchoolText.setText( schoolFilter.footerText);
									
					// Gender 0 hides the friend row; any other value shows it with the friend
					// label.
					if (user.gender == 0) {
						findLayout.setVisibility(View.GONE);
					}else {
						
						findLayout.setVisibility(View.VISIBLE);
						findText.setText(friendFilter.rows.get(0).name);
					}
																			
					pairSchoolView.setText(schoolFilter.getRows().get(1).defaultValue);
				}
				else{
					setSchoolText.setText(schoolFilter.footerText);
					findText.setText(friendFilter.rows.get(0).name);
					// An empty saved name shows the tap-to-set prompt instead of a blank.
					if (schoolFilter.getRows().get(1).defaultValue.isEmpty()) {
						schoolNameView.setText(R.string.click_to_set_school);
					} else {
						schoolNameView.setText(schoolFilter.getRows().get(1).defaultValue);
					}
					}				
										
				}
				
			}

			@Override
			public void onNetworkError() {
				Toast.makeText(parentContext, R.string.network_error, Toast.LENGTH_SHORT).show();
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(parentContext, R.string.server_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				
				// Redraws both switches from the static filters, which may still hold values from
				// an earlier load if this one set none; only the exact string "true" turns a
				// switch on.
				if (friendFilter!= null) {
					
				}
				
				if (friendFilter!= null) {
								
					if ("true".equals(friendFilter.getRows().get(0).getDefaultValue())) {
						friendSwitch.setBackgroundResource(R.drawable.table_on);
						
					}
					else {
						friendSwitch.setBackgroundResource(R.drawable.table_off);
					}
				}
				
				if (schoolFilter != null) {

					if ("true".equals(schoolFilter.getRows().get(0).getDefaultValue())) {
						schoolSwitch.setBackgroundResource(R.drawable.table_on);
					} else {
						schoolSwitch.setBackgroundResource(R.drawable.table_off);
					}
				}
				
			}
	        
			@Override
			public void onError2(ApiResponse response) {
				Toast.makeText(parentContext, response.getErrorDescription(), Toast.LENGTH_SHORT).show();
				
			}
		});
                
    }
    

	
    /**
     * With changeToggle the school switch flips first. From on, the name is cleared and "false" is
     * kept. From off, a real school name is required, or a toast appears and the method returns
     * before the dialog shows. Without changeToggle the flag stays as it is. pairs 2 reads
     * schoolNameView and other values read pairSchoolView; onCreate points both at one view.
     */
    public static void saveSchool(boolean changeToggle, int pairs, final Context context) {

    	final User user = User.current();
    	// The dialog is built even if the method returns early below; it is shown only once a
    	// request goes out.
    	progressDialog = new CustomProgressDialog(context);
		progressDialog.setMessage("正在保存资料");
		
    	if (schoolFilter == null) {
    		return;
    	}
    	String schoolSwitchEnable = schoolFilter.rows.get(0).getDefaultValue();  	    
	    final TextView textView;
	    if(pairs==2){
	    	textView = schoolNameView;
	    }else
	    {
	    	textView = pairSchoolView;
	    }
	    String schoolDefVale = textView.getText().toString();
	    	  if (changeToggle) {
			        if ("true".equals(schoolSwitchEnable)) {			        	
			        	textView.setHint(R.string.click_to_set_school);
			        	textView.setText(null);
			        	schoolSwitchEnable = "false";
			        	schoolSwitch.setBackgroundResource(R.drawable.table_off);
			        	
			        } else {
		         	if (schoolDefVale.isEmpty() || "轻触设置学校".equals(schoolDefVale)) {
		         		Toast.makeText(context, R.string.please_set_school, Toast.LENGTH_SHORT).show();
		                return;
		         	}       		
			            schoolSwitchEnable = "true";
			            schoolSwitch.setBackgroundResource(R.drawable.table_on);
			        }
			    } 	  
    	  
		progressDialog.show();
		
		// The filter's own list and its two row objects are held now, so the callback edits the
		// same entries.
		final List<ConfigItem> rows = schoolFilter.getRows();
		final ConfigItem schoolRow = schoolFilter.rows.get(1);
		final ConfigItem schoolEnableRow = schoolFilter.rows.get(0);
		
		// The placeholder hint text is never sent as a school name
		final String schoolName;
		// Example: switching off with "X" shown clears the view, so schoolName is "" and "false"
		// is kept; switching on with "X" sends "X" and keeps "true". Only the prompt literal
		// itself is turned into "".
		if ("轻触设置学校".equals(schoolDefVale)
				&& (schoolDefVale.isEmpty() || "轻触设置学校".equals(schoolDefVale))) {
			schoolName = "";
		} else {
			schoolName = textView.getText().toString();
		}
		final String switchValue = schoolSwitchEnable;
	        	
		// Only row 1's key and the name go to the server; the new flag in switchValue is written
		// locally, and only on success.
		ApiClient.getInstance().setFilter(schoolFilter.rows.get(1).key, schoolName, 
			new ApiCallback() {
			
			@Override
			public void onSuccess(ApiResponse response) {
				if (user != null) {
					schoolRow.setDefaultValue(schoolName);
					schoolEnableRow.setDefaultValue(switchValue);
					rows.set(0, schoolEnableRow);
					rows.set(1, schoolRow);
					user.filterDescription[1].setRows(rows);		
					 User.current(user);
				}
				CommonUI.updateMenuIcon(0);
				Toast.makeText(context, R.string.saving_profile_success, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onNetworkError() {
				Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFinish() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
			
			@Override
			public void onError2(ApiResponse response) {
				Toast.makeText(context, response.getErrorDescription(), Toast.LENGTH_SHORT).show();
			}
		});
    	
    }
    
    
    
    /**
     * Flips row 0 of the friend filter. The switch is redrawn at once and disabled, the dialog is
     * shown, and the new "true" or "false" is sent under row 0's key. onFinish enables the switch
     * again, so a second tap cannot start another toggle while one is in flight.
     */
    private static void toggleFriend(final Context context) {
           	
        	if (friendFilter == null) {
        		return;
        	}
        	progressDialog = new CustomProgressDialog(context);
    		progressDialog.setMessage("正在保存设置");
    		progressDialog.show();
            friendSwitch.setEnabled(false);
        	if (friendFilter!= null) {
        		 String newDefValue;
     	        if ("true".equals(friendFilter.rows.get(0).getDefaultValue())) {
     	        	
     	        	friendSwitch.setBackgroundResource(R.drawable.table_off);
     	            newDefValue = "false";
     	        } else {
     	        	friendSwitch.setBackgroundResource(R.drawable.table_on);
     	            newDefValue = "true";
     	        }  	        
     	        final String defaultValue = newDefValue;  	        	        
     	        final List<ConfigItem> rows = friendFilter.getRows();
    	    	final ConfigItem schoolEnableRow = friendFilter.rows.get(0);

    	        ApiClient.getInstance().setFilter(friendFilter.rows.get(0).key, newDefValue, new ApiCallback() {
    	            @Override
    	            public void onSuccess(ApiResponse response) {
    	                // currentUser is the user read in onCreate; its row, showFriend and
    	                // filterDescriptions[0] change only here, on success.
    	                if (currentUser != null) {
    	                	schoolEnableRow.setDefaultValue(defaultValue);
    	                	
    	                	// Row 0 holds the flag and is replaced in place, whatever the
    	                	// list size.
    	                	rows.set(0, schoolEnableRow);
    	                	
    	                	currentUser.filterDescription[0].setRows(rows);
    	                	// the cards are fetched with showFriend, and a failure redraws the switch from it
    	                	currentUser.showFriend = "true".equals(defaultValue) ? 1 : 0;
    	                	filterDescriptions[0]=currentUser.filterDescription[0];
    	                	User.current(currentUser);
    	                }
    	                CommonUI.updateMenuIcon(0);
    	                Toast.makeText(context, R.string.saving_profile_success, Toast.LENGTH_SHORT).show();
    	            }

    	            @Override
    	            public void onNetworkError() {
    	                Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
    	                // The switch goes back to the state recorded in showFriend: 0 draws it
    	                // off, and any other value draws it on.
    	                if (currentUser.showFriend == 0) {
    	                	friendSwitch.setBackgroundResource(R.drawable.table_off);
    	                } else {
    	                	friendSwitch.setBackgroundResource(R.drawable.table_on);
    	                }
    	            }

    	            @Override
    	            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    	                Toast.makeText(context, R.string.server_error, Toast.LENGTH_SHORT).show();
    	                if (currentUser.showFriend == 0) {
    	                	friendSwitch.setBackgroundResource(R.drawable.table_off);
    	                } else {
    	                	friendSwitch.setBackgroundResource(R.drawable.table_on);
    	                }
    	            }

    	            @Override
    	            public void onFinish() {
    	            	progressDialog.dismiss();
    	            	friendSwitch.setEnabled(true);
    	            }
    	            
    	            @Override
    	            public void onError2(ApiResponse response) {
    	                Toast.makeText(context, response.getErrorDescription(), Toast.LENGTH_SHORT).show();
    	                if (currentUser.showFriend == 0) {
    	                	friendSwitch.setBackgroundResource(R.drawable.table_off);
    	                } else {
    	                	friendSwitch.setBackgroundResource(R.drawable.table_on);
    	                }
    	            }
    	        });
        	}
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 3001 is the request code of the school picker started from the add-school row. A
		// non-empty name is shown, and if the school switch is already on it is saved at once with
		// changeToggle false, so the flag does not flip.
		if (requestCode == 3001 && data != null) {
			Bundle bundle = data.getExtras();
			bundle.getInt("id");
			String name = bundle.getString("name");
			
			if (!SensitiveWords.isNullOrEmpty(name)) {
				schoolNameView.setText(name);
			}	
			
			
			if (schoolFilter != null && "true".equals(schoolFilter.getRows().get(0).defaultValue)) {
				saveSchool(false,2, this);
			}
			
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_setting);

        setTitle(R.string.title_activity_set_condition_by_school);

        Button backButton = (Button) findViewById(R.id.title_back);
        addSchoolLayout = (RelativeLayout) this.findViewById(R.id.add_school);
  
        friendSwitch = (Button) findViewById(R.id.btn_switch_gfriend);
        schoolSwitch = (Button) findViewById(R.id.btn_switch_school);
        
        findText = (TextView) findViewById(R.id.find);
        setSchoolText = (TextView) findViewById(R.id.set_school);
                
        schoolNameView = (TextView) findViewById(R.id.name);
        // Both fields point at the same view, so saveSchool and loadFilters write one text view
        // whatever pairs value they get.
        pairSchoolView = schoolNameView;
        filterDescriptions =new FilterDescription[2];
        currentUser = User.current();
       
        addSchoolLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(PairSettingUI.this, SelectSchoolUI.class);
                startActivityForResult(intent, 3001);        
            }
        });
        
        // The switch listeners are attached after this request starts, and while the static
        // filters are still null both switch handlers return early.
        loadFilters(2, this);
        
        friendSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 toggleFriend(PairSettingUI.this);
			}
		});
        
        schoolSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 saveSchool(true,2, PairSettingUI.this);
			}
		});
        
               
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Home and the more action both close the screen with RESULT_OK and an empty Intent.
            case android.R.id.home:
			case R.id.action_more:
                setResult(RESULT_OK, new Intent());
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    
    @Override  
    public void onResume() {  
        super.onResume();  
        // Reports this screen's resume to the analytics agent; it is paired with the pause report
        // in onPause below.
        com.umeng.analytics.MobclickAgent.onResume(this);
    }  
      
      
    @Override  
    public void onPause() {  
        super.onPause();  
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

}
