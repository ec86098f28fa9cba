/*
 * Shows the details of one server record held in detailData and drives the actions on it:
 * subscribe, favorite, download, read, praise and comment. Button taps start server requests, and
 * the replies come back as messages to mHandler. Praise and comment count listeners post count
 * updates, and SyncUtility replies lead to a download, a pay dialog or an error prompt. detailData
 * and mListener are set through initial or setData. refresh and the subscribe button return early
 * without detailData, while the other actions assume it is set. mForOpen carries the
 * read-or-download choice from the click into each request.
 */
package com.drarorel.android.customwidget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.cajviewercloud.FragmentLoadActivity;
import com.drarorel.android.cajviewercloud.MainActivity;
import com.drarorel.android.cajviewercloud.MyFavorites;
import com.drarorel.android.cajviewercloud.PersonalActivity;
import com.drarorel.android.cajviewercloud.PersonalSubscribeActivity;
import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.CnkiSearchSubscribeSet;
import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.Journal;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.data.server.SyncUtility;
import com.drarorel.android.data.server.comment.ArticleComments;
import com.drarorel.android.data.server.comment.ArticlePraise;
import com.drarorel.android.util.ScreenInfomation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentViewFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "DocumentViewFragment";
	
	/**
	 * The record being shown. It stays null until initial or setData runs. refresh(CnkiServerData)
	 * compares against it with equals.
	 */
	private CnkiServerData detailData = null;

	public static final int VIEW_DETAIL_ARTICLE	= 0;
	public static final int VIEW_COMMENTS		= 1;
	
	/**
	 * Only assigned here, so backToLast always takes the VIEW_DETAIL_ARTICLE branch.
	 */
	private int 					mViewId = VIEW_DETAIL_ARTICLE;
	private View 					mRootView;
	DocumentViewFragmentListener	mListener;
	
	/**
	 * Message codes for mHandler. Any code not listed below falls to the default case and redraws
	 * the whole view through refresh().
	 */
	private static final int DETAIL_DOCUMENT_REFRESH = 0;
	private static final int REFRESH_PRAISE_COUNT = 3;
	private static final int REFRESH_COMMENT_COUNT = 4;
	private static final int FETCH_DOWNLOAD_URL = 5;
	private static final int USER_PAY = 6;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case DETAIL_DOCUMENT_REFRESH:
				refresh();
				break;
			case REFRESH_PRAISE_COUNT:
				TextView btn = (TextView) mRootView.findViewById(R.id.recommand_count);
				// arg1 holds the count prepared by the praise listener, shown in brackets. For
				// example, 12 displays as "(12)".
				btn.setText(String.format("(%d)", (int)msg.arg1));
				break;
			case REFRESH_COMMENT_COUNT:
				TextView bb = (TextView) mRootView.findViewById(R.id.comments_count);
				bb.setText(String.format("(%d)", (int)msg.arg1));
				break;
			case FETCH_DOWNLOAD_URL:
				// Closes the wait dialog that fetchDownloadUrl opened. The USER_PAY path opens no
				// such dialog, so it has nothing to dismiss.
				MainActivity.DismissWaitDialog();
				SyncUtility.FetchDownloadUrl fetch_rlt = (SyncUtility.FetchDownloadUrl)msg.obj;
				checkFetchDownloadUrlResult(fetch_rlt);
				break;
		       case USER_PAY:
		           // Reuses the fetch_rlt variable declared in the previous case, because all
		           // cases share one switch scope.
		           fetch_rlt = (SyncUtility.FetchDownloadUrl)msg.obj;
		           checkUserPayResult(fetch_rlt);
		           break;
			default:
				refresh();
				break;
			}
		}
	};
	

	ArticleComments mComments = null;
	ArticlePraise	mPraise = null;
	
	private ArticlePraise.PraiseListener mPraiseListener = new ArticlePraise.PraiseListener () {
		@Override
		public void OnGetPaiseCount(long praise) {
			// A count of -1 is shown as zero, so the label reads "(0)" rather than "(-1)". The
			// long is then narrowed to fit in arg1.
			if (praise == -1) {
				praise = 0;
			}
			// Posting through mHandler moves the label update onto the handler's thread instead of
			// running it wherever the listener is called.
			Message msg = mHandler.obtainMessage();
			msg.what = REFRESH_PRAISE_COUNT;
			msg.arg1 = (int)praise;
			mHandler.sendMessage(msg);
		}
	};
	
	private CommentsFragment 						mCommentsFragment = null;
	private CommentsFragment.FragmentListener	mCommentsFragmentListener = null;
	/**
	 * Only the count callback does anything. It mirrors the praise listener but targets the
	 * comment count label.
	 */
	private ArticleComments.ComentsListener		mComentsListener = new ArticleComments.ComentsListener() {
		@Override
		public void OnGetComments(boolean result) {
		}
		
		@Override
		public void OnAddComments(boolean result) {
		}

		@Override
		public void OnGetCommentsCount(int count) {
			if (count == -1) {
				count = 0;
			}
			
			Message msg = mHandler.obtainMessage();
			msg.what = REFRESH_COMMENT_COUNT;
			msg.arg1 = count;
			mHandler.sendMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is kept in mRootView because every later lookup and refresh goes through
		// it.
		mRootView = inflater.inflate(R.layout.fragment_document_view, container, false);

		View btn = mRootView.findViewById(R.id.detail_subscribe);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Subscribing needs a record to take the source name from, so taps before initial
				// or setData are ignored.
				if (detailData == null) return;
				
				MyCnkiAccount account = PersonalActivity.GetMyCnkiAccount();
				// isLoginWithPrompt gates the action. When it returns false, nothing is added.
				if (account.isLoginWithPrompt(getActivity())) {
					CnkiSearchSubscribeSet set = account.getSubscribeSet();
					// The journal is keyed by the record's source name plus an "instance" value
					// from getSourcePY, lowercased. Only when set.add accepts it are the personal
					// list and this button's label updated.
					Journal journal = new Journal(detailData.getSource());// 期刊名称
					journal.add("instance", detailData.getSourcePY().toLowerCase());
					if (set.add(journal, true)) {
						PersonalSubscribeActivity.RefreshJournalList();
						Button btn = (Button)mRootView.findViewById(R.id.detail_subscribe);
						btn.setText(getResources().getString(R.string.text_subscribe1));
					}
				}
			}
		});
		
		mRootView.findViewById(R.id.btn_back).setOnClickListener(this);
		mRootView.findViewById(R.id.favorites_btn).setOnClickListener(this);
		mRootView.findViewById(R.id.download_btn).setOnClickListener(this);
		mRootView.findViewById(R.id.read_btn).setOnClickListener(this);
		// Routes the praise and comment buttons to this class's onClick.
		initialComments();
		
		// Sizes the buttons before filling them. refresh only draws when data was already supplied
		// through setData; otherwise it returns at once.
		resetView();
		refresh();
		
		return mRootView;
	}
	
	public
	void initialComments() {
		View btn = mRootView.findViewById(R.id.tuijian_btn);
		btn.setOnClickListener(this);
		
		btn = mRootView.findViewById(R.id.pinglun_btn);
		btn.setOnClickListener(this);
}

	public
	ArticleComments getComments() {
		// Created once and reused. Each call takes the current token and retargets the article.
		// Requires detailData to be set; unlike getPraise there is no null check.
		if (mComments == null) {
			mComments = new ArticleComments();
		}
		mComments.initial(ServerAddr.URL_USER_TOKEN_CLOUD, MainActivity.GetSyncUtility().getToken());
		
		String typeId = CnkiServerData.search_ID2String(detailData.getTypeId());
		
		String instanceId = detailData.getInstanceId();
		mComments.setArticleInfo(instanceId, typeId);
		mComments.setTitle(detailData.getTitle());
		
		return mComments;
	}
	
	private
	ArticlePraise getPraise() {
		// Returns null when no record is set. Otherwise one ArticlePraise is reused, and its
		// listener is attached only when it is created.
		if (detailData == null) return null;
		
		if (mPraise == null) {
			mPraise = new ArticlePraise();
			mPraise.setListener(mPraiseListener);
		}
		// The token is read again on every call, so a login made after creation is picked up.
		mPraise.initial(ServerAddr.URL_USER_TOKEN_CLOUD, MainActivity.GetSyncUtility().getToken());
		
		// The numeric type id is turned into the string form that setArticleInfo expects, through
		// search_ID2String.
		String typeId = CnkiServerData.search_ID2String(detailData.getTypeId());		
		String instanceId = detailData.getInstanceId();
		mPraise.setArticleInfo(instanceId, typeId);
		mPraise.setTitle(detailData.getTitle());
		
		return mPraise;
	}
	
	public
	void resetView() {
			ScreenInfomation screenInfo = MainActivity.GetScreenInfomation();
			// Splits the width minus a 20 dp margin between two buttons. For example, a 1080 px
			// screen with 20 dp equal to 60 px gives (1080 - 60) >> 1 = 510 px each.
			int width = screenInfo.getWidth() - screenInfo.dpToPx(20);
			width >>= 1;
			mRootView.findViewById(R.id.tuijian_btn).getLayoutParams().width = width;
			mRootView.findViewById(R.id.pinglun_btn).getLayoutParams().width = width;
			
			// Three buttons share the width minus 30 dp. On the same screen, (1080 - 90) / 3 = 330
			// px each.
			width = (screenInfo.getWidth() - screenInfo.dpToPx(30)) / 3;
			mRootView.findViewById(R.id.favorites_btn).getLayoutParams().width = width;
			mRootView.findViewById(R.id.download_btn).getLayoutParams().width = width;
			mRootView.findViewById(R.id.read_btn).getLayoutParams().width = width;
	}
	
	public boolean backToLast() {
		// Returns false in every case, so the result doesn't report whether the back press was
		// handled.
		switch (mViewId) {
		case VIEW_DETAIL_ARTICLE:
			mListener.onBackToLast();
			break;
		default:
			break;
		}
		return false;
	}
	
	private
	boolean downloadOrOpenDirect(JSONObject json, boolean foropen) {
		// Returns true whenever the JSON has "downurl", even if queuing fails and an error prompt
		// is shown. It returns false only when "downurl" is missing, and the caller then checks
		// download rights instead.
		boolean ret = false;
		
		try {
			String url = json.getString("downurl");
			long lRequestId = MyFavorites.GetCnkiArticlesDownloadManager().addToDownloadList(url, 
					MainActivity.GetSyncUtility(),
					detailData, 
					MyFavorites.GetBooksManager(),
					foropen);
			if (lRequestId == -1) {
				showPrompt(R.string.text_get_download_url_failed);
			}
			ret = true;
		} catch (JSONException e) {
			ret = false;
		}
		
		return ret;
	}

	private
	void checkUserPayResult(SyncUtility.FetchDownloadUrl fetchResult) {
           // Read and download are re-enabled first, so every outcome below leaves them usable
           // again.
           setButtonEnabled(true);

           if (fetchResult.isok) {
                   try {
                           // Only a "pay" value of 1 leads to the download. Any other value, a
                           // missing field or a failed request falls through to the pay-failed
                           // prompt.
                           int payResult = fetchResult.json.getInt("pay");
                           if (payResult == 1) { // 扣费成功
                                   String url = fetchResult.json.getString("downurl");
                                   long lRequestId = MyFavorites.GetCnkiArticlesDownloadManager().addToDownloadList(url,
                                                   MainActivity.GetSyncUtility(),
                                                   detailData,
                                                   MyFavorites.GetBooksManager(),
                                                   fetchResult.foropen);
                                   if (lRequestId == -1) {
                                           showPrompt(R.string.text_get_download_url_failed);
                                   }
                                   // Returning here skips the failure prompt at the end.
                                   return;
                           }
                   } catch (JSONException e) {
                           e.printStackTrace();
                   }
           }
           
           showPrompt(R.string.text_pay_failed);
   }
	
	   private
       void userPay() {
               JSONObject json = new JSONObject();
               final SyncUtility sync = MainActivity.GetSyncUtility();

               try {
                       // Requires getInstanceIdEx to contain a colon. For a value "A:B", typeid is
                       // A, and fileid and filename are B.
                       String[] instanceId = detailData.getInstanceIdEx().split(":");

                       json.put("usertoken", sync.getToken());
                       json.put("fileid", instanceId[1]);
                       json.put("filename", instanceId[1]);
                       json.put("typeid", instanceId[0]);
                       json.put("filetype", "caj");
                       // 日志中不输出令牌
                       Log.d(TAG, "fileid=" + instanceId[1] + ", typeid=" + instanceId[0]);

                       // The result object is a carrier. foropen is set here, and the handler's
                       // USER_PAY case reads the object back from msg.obj.
                       SyncUtility.FetchDownloadUrl fetchResult = new SyncUtility.FetchDownloadUrl(null);
                       // mForOpen is copied at request time, so the reply uses the choice made
                       // when the request was sent.
                       fetchResult.foropen = mForOpen;
                       sync.doUserPay (json.toString(), mHandler, USER_PAY, fetchResult);
               } catch (JSONException e) {
                       e.printStackTrace();
               }
       }
	
	@SuppressLint("InflateParams")
	private
	void showPayDialog(JSONObject json, boolean bEnough) throws JSONException {
		LayoutInflater factory = LayoutInflater.from(getActivity());
        View textEntryView = factory.inflate(R.layout.charges_prompt, null);
        TextView title = (TextView) textEntryView.findViewById(R.id.title);
        title.setText(detailData.getTitle());
        TextView fee = (TextView) textEntryView.findViewById(R.id.fee);
        TextView feemsg = (TextView) textEntryView.findViewById(R.id.fee_msg);
        TextView feemsg1 = (TextView) textEntryView.findViewById(R.id.fee_msg1);
        TextView feemsg2 = (TextView) textEntryView.findViewById(R.id.fee_msg2);
        
        double price = json.getDouble("price");
        int pagecount = json.getInt("pagecount");
        double userbalance = json.getDouble("userbalance");
        double userticket = json.getDouble("userticket");
        
		// The price is shown with two decimals. For example, 1.5 displays as "1.50".
		fee.setText(String.format("%.2f", price));
		feemsg.setText(String.format(getResources().getString(R.string.text_fee_msg_format), pagecount));
		feemsg2.setText(String.format(getResources().getString(R.string.text_charges_format),
				userbalance, userticket));
        // When the balance is enough, the action button calls userPay. Otherwise the extra notice
        // feemsg1 is shown and the action button opens the recharge page instead.
        if (bEnough) {
        	feemsg1.setVisibility(View.INVISIBLE);
            new AlertDialog.Builder(getActivity())
            .setIcon(R.drawable.reader)
            .setView(textEntryView)
            .setPositiveButton(R.string.alert_dialog_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
            .setNegativeButton(R.string.text_pay,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            userPay ();
                        }
                    })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            }).create().show();
            
        } else {
        	feemsg1.setVisibility(View.VISIBLE);
            new AlertDialog.Builder(getActivity())
            .setIcon(R.drawable.reader)
            .setView(textEntryView)
            .setPositiveButton(R.string.alert_dialog_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
            .setNegativeButton(R.string.text_recharge,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // 打开充值页面
                            try {
                                // Uses a plain VIEW intent. If no app can handle it, the thrown
                                // exception is caught below and a toast reports that no browser is
                                // installed.
                                Intent intent = new Intent("android.intent.action.VIEW");
                                intent.setData(Uri.parse("http://account.example/recharging/czzx.html"));
                                startActivityForResult (intent, 1);
                            } catch(Exception e) {
                                Log.e("Exception", e.toString());
                                Toast.makeText(getActivity(), 
                                        getResources().getString(R.string.text_browser_not_installed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            }).create().show();
        }
	}
	
	/**
	 * 获取下载权限
	 */
	private
	boolean checkUserDownloadRights(JSONObject json, boolean foropen) {
		// A "passed" reply opens the pay dialog with the pay button. Otherwise msgcode -5 opens it
		// with the recharge button, and -6 to -1 each show their own prompt. Any other code shows
		// nothing. The method returns false only when a JSON field read here or in showPayDialog
		// is missing.
		boolean ret = false;
		try {
			boolean bPassed = json.getBoolean("passed");
			if (bPassed) {
				showPayDialog(json, true);
			} else {
				int msgcode = json.getInt("msgcode");
				switch (msgcode) {
				case -5:
					showPayDialog(json, false);
					break;
				case -6:
					showPrompt(R.string.text_fetch_download_url_error6);
					break;
				case -4:
					showPrompt(R.string.text_fetch_download_url_error4);
					break;
				case -3:
					showPrompt(R.string.text_fetch_download_url_error3);
					break;
				case -2:
					showPrompt(R.string.text_fetch_download_url_error2);
					break;
				case -1:
					showPrompt(R.string.text_fetch_download_url_error1);
					break;
				}
			}

			ret = true;
		} catch (JSONException e) {
			ret = false;
		}
		
		return ret;
	}

	private
	boolean checkFetchDownloadUrlResult(SyncUtility.FetchDownloadUrl fetchResult) {
		// Undoes the disabling done in onClick before any result is examined.
		setButtonEnabled(true);
		
		// A usable reply either queues the download directly or, without "downurl", goes to the
		// rights check. A failed reply shows the error code when it is nonzero.
		if (fetchResult.isok) {
			if (!downloadOrOpenDirect(fetchResult.json, fetchResult.foropen)) {
				checkUserDownloadRights(fetchResult.json, fetchResult.foropen);
			}
		} else if (fetchResult.errcode != 0) {
			// For example, errcode 7 appears as the failure text followed by "(7)".
			showPrompt(String.format("%s(%d)", getResources().getString(R.string.text_get_download_url_failed), fetchResult.errcode));
		} else {
			showPrompt(R.string.text_get_download_url_failed);
		}
		// Always returns false. The handler ignores the value.
		return false;
	}
	
	/**
	 * Set to false by the download button and true by the read button just before
	 * fetchDownloadUrl. It decides whether the file is opened after it downloads.
	 */
	boolean mForOpen;
	
	private
	void fetchDownloadUrl() {
		JSONObject json = new JSONObject();
		final SyncUtility sync = MainActivity.GetSyncUtility();
		
		
		// Dismissed in the FETCH_DOWNLOAD_URL case, or in the catch below if the request can't be
		// built.
		MainActivity.ShowWaitDialog();
		
		try {
			// Same colon split as in userPay: the part before the colon is typeid, the part after
			// is fileid and filename.
			String[] instanceId = detailData.getInstanceIdEx().split(":");

			json.put("usertoken", sync.getToken());
			json.put("fileid", instanceId[1]);
			json.put("filename", instanceId[1]);
			json.put("typeid", instanceId[0]);
			json.put("filetype", "caj");
			// With the organization option on, isband is "1". The current organization's name and
			// password are sent when mCurrentOrgAccount is nonzero, and empty strings when it is
			// zero.
			if (UserData.mUseOrgAccount) {
				json.put("isband", "1");
				if (UserData.mCurrentOrgAccount != 0) {
					json.put("orgname", UserData.getCurrentOrgAccountName());
					json.put("orgpwd", UserData.getCurrentOrgAccountPassword());
				} else {
					json.put("orgname", "");
					json.put("orgpwd", "");
				}
			} else {
				json.put("isband", "0");
			}
			// 日志中不输出令牌和机构密码
			Log.d(TAG, "fileid=" + instanceId[1] + ", typeid=" + instanceId[0]);

			SyncUtility.FetchDownloadUrl fetchResult = new SyncUtility.FetchDownloadUrl(null);
			fetchResult.foropen = mForOpen;
			sync.doFetchDownloadUrl(json.toString(), mHandler, FETCH_DOWNLOAD_URL, fetchResult);
		} catch (JSONException e) {
			e.printStackTrace();
			MainActivity.DismissWaitDialog();
		}
	}
	
	private
	Map<String, Object> isExistDownload() {
		// Returns the local entry for this record only when it isn't merely a favorite. A null
		// result means the file must be fetched from the server.
		Map<String, Object> dataItem = MyFavorites.GetBooksManager().
				lookupBookByInstance(detailData.getInstanceIdEx());
		if (dataItem != null) {
			// A favorite entry doesn't count as a download, so it is treated as absent.
			if (BooksManager.isFavorites(dataItem)) {
				dataItem = null;
			}
		}
		return dataItem;
	}
	
	@Override
	public void onClick(View v) {
		MyCnkiAccount account;
			
		switch(v.getId())
		{
		case R.id.btn_back:
			backToLast();
			break;
		case R.id.favorites_btn:
			account = PersonalActivity.GetMyCnkiAccount();
			if (account.isLoginWithPrompt(getActivity())) {
				if (MyFavorites.GetBooksManager().addFavorites(detailData)) {
					//刷新
					MyFavorites.RefreshView();
					Toast.makeText(getActivity(), getResources().getString(R.string.text_collect_success), Toast.LENGTH_SHORT).show();
					refreshButtons();
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.text_collect_success1), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.download_btn:
			account = PersonalActivity.GetMyCnkiAccount();
			if (account.isLoginWithPrompt(getActivity())) {
				// Read and download are disabled while a request is pending, which blocks repeated
				// taps. Every path that returns early re-enables them.
				setButtonEnabled(false);

				Map<String, Object> dataItem = isExistDownload();
				if (dataItem != null) {
					showPrompt(R.string.text_download_repeat);
					setButtonEnabled(true);
					return;
				}
				
				mForOpen = false;
				fetchDownloadUrl();
			}
			
			break;
		case R.id.read_btn:
			account = PersonalActivity.GetMyCnkiAccount();
			if (account.isLoginWithPrompt(getActivity())) {
				setButtonEnabled(false);

				Map<String, Object> dataItem = isExistDownload();
				if (dataItem != null) {
					// A local copy is opened directly and no server call is made.
					MyFavorites.OpenBookData(dataItem);
					setButtonEnabled(true);
					return;
				}
				
				mForOpen = true;
				fetchDownloadUrl();
			}
			
			break;
			
        case R.id.tuijian_btn:
        	account = PersonalActivity.GetMyCnkiAccount();
			if (account.isLoginWithPrompt(getActivity())) {
				// getPraise returns null only when detailData is null.
				ArticlePraise praise = getPraise();
				praise.addPraise();
			}
			
        	break;
        case R.id.pinglun_btn:
        	// Opens the comments screen. The praise and comment objects are rebound to the current
        	// record first.
        	gotoCommentView();
        	break;
		}
		
	}
	
	private
	void setButtonEnabled(boolean enabled) {
		mRootView.findViewById(R.id.read_btn).setEnabled(enabled);
		mRootView.findViewById(R.id.download_btn).setEnabled(enabled);
	}
	
	private
	void showPrompt(int stringId) {
		// Both showPrompt overloads build the same dialog with an OK button. One takes a string
		// resource and the other a ready-made message.
		new AlertDialog.Builder(getActivity()) 
		.setTitle(R.string.text_prompt)
		.setMessage(stringId)
		.setPositiveButton(R.string.text_ok, null)
		.setIcon(R.drawable.reader)
		.create()
		.show();
	}

	private
	void showPrompt(String string) {
		new AlertDialog.Builder(getActivity()) 
		.setTitle(R.string.text_prompt)
		.setMessage(string)
		.setPositiveButton(R.string.text_ok, null)
		.setIcon(R.drawable.reader)
		.create()
		.show();
	}

	private
	void gotoCommentView() {
		// The comments fragment is created once and reused. Later calls only hand it freshly
		// rebound comment and praise objects.
		ArticleComments comments = getComments();
		ArticlePraise   praise   = getPraise();
		if (mCommentsFragment == null) {
			mCommentsFragment = new CommentsFragment();
			mCommentsFragmentListener = new CommentsFragment.FragmentListener() {
				@Override
				public void onBackToLast() {
					// Going back from comments closes the host activity and asks for the comment
					// count again, so the label here picks up any new comments.
					mCommentsFragment.getActivity().finish();
					getComments().setListener(mComentsListener);
					getComments().getCommentsCount();				
				}
			};
			mCommentsFragment.setListener(mCommentsFragmentListener);
			mCommentsFragment.setAticleComments(comments, praise);
		} else {
			mCommentsFragment.setAticleComments(comments, praise);
		}
		
		// The fragment is passed through the static FragmentLoadActivity.msFragment field before
		// that activity is started.
		FragmentLoadActivity.msFragment = mCommentsFragment;
		Intent intent = new Intent(getActivity(), FragmentLoadActivity.class);
		getActivity().startActivity(intent);
	}
	
	private void refreshButtons() {
		// Both labels are reset to their defaults first, so a label from an earlier record doesn't
		// stay. A favorite entry takes precedence over a completed download.
		Button btnFavorites = (Button)mRootView.findViewById(R.id.favorites_btn);
		btnFavorites.setText(R.string.text_favorites);
		Button btnDownload = (Button)mRootView.findViewById(R.id.download_btn);
		btnDownload.setText(R.string.text_download);
		
		Map<String, Object> dataItem = MyFavorites.GetBooksManager().lookupBookByInstance(
				detailData.getInstanceIdEx());
		if (dataItem != null) {
			if (BooksManager.isFavorites(dataItem)) {
				btnFavorites.setText(R.string.text_has_collections);
			} else if (BooksManager.isDownloadComplete(dataItem)) {
				btnDownload.setText(R.string.text_download_history);
			}
		}
	}
	
	public void refresh(CnkiServerData data) {
		// Redraws only when the given record equals the one shown. A null argument is ignored.
		if (data != null && data.equals(detailData)) {
			refresh();
		}
	}
	
	public void refresh() {
		if (detailData == null) return;

		// Re-enables read and download in case a request left them disabled.
		mRootView.findViewById(R.id.download_btn).setEnabled(true);
		mRootView.findViewById(R.id.read_btn).setEnabled(true);

		// title
		TextView view;
		view = (TextView) mRootView.findViewById(R.id.detail_docment_title);
		view.setText(detailData.getTitle());
		
		// Only type id 1 shows the subscribe button. Its label reflects whether the subscribe set
		// has a journal with this source name, and a null set counts as not subscribed.
		if (detailData.getTypeId() == 1) {
			Button btn = (Button) mRootView.findViewById(R.id.detail_subscribe);
			btn.setVisibility(View.VISIBLE);
			CnkiSearchSubscribeSet set = PersonalActivity.GetMyCnkiAccount().getSubscribeSet();
			if (set != null && set.findByJournalName(detailData.getSource()) != null) {
				btn.setText(getResources().getString(R.string.text_subscribe1));
			} else {
				btn.setText(getResources().getString(R.string.text_subscribe));
			}
		} else {
			mRootView.findViewById(R.id.detail_subscribe).setVisibility(View.INVISIBLE);
		}
		
		// 收藏、下载状态
		refreshButtons();
		
		// 推荐
		ArticlePraise praise = getPraise();
		// Starts asynchronous count requests. The praise and comment listeners deliver the results
		// to mHandler, which fills the bracketed labels.
		if (praise != null) {
			praise.getPraiseCount();
		}
		
		// 评论
		ArticleComments comments = getComments();
		// The listener is attached before the request so the count reaches the label.
		comments.setListener(mComentsListener);
		comments.getCommentsCount();
		
		// source
		view = (TextView)mRootView.findViewById(R.id.source);
		String source = detailData.getSource();
		view.setText(source);
		// Any type other than 6 shows the metadata layout. Type 6 hides it and shows the record's
		// full text as HTML in the WebView.
		if(detailData.getTypeId() != 6) {
			mRootView.findViewById(R.id.referencebook_webview).setVisibility(View.GONE);
			mRootView.findViewById(R.id.detail_document_info).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.pinglun_layout).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.favorites_btn).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.download_btn).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.read_btn).setVisibility(View.VISIBLE);	
			// Called again because the buttons were just made visible and need their widths.
			resetView();
			view = (TextView)mRootView.findViewById(R.id.creator);
			view.setText(detailData.getCreatorToOne());
			view = (TextView)mRootView.findViewById(R.id.contributer);
			view.setText(detailData.getContributor());
			
			view = (TextView)mRootView.findViewById(R.id.date);
			view.setText(detailData.getDate());
			
			view = (TextView)mRootView.findViewById(R.id.clccode);
			view.setText(detailData.getClcCode());
			
			view = (TextView)mRootView.findViewById(R.id.download);
			view.setText(String.valueOf(detailData.getDownloadTime()));
			
			view = (TextView)mRootView.findViewById(R.id.cited);
			view.setText(String.valueOf(detailData.getCited()));
	
			view = (TextView)mRootView.findViewById(R.id.supplement);
			String issue = detailData.getIssue();
			// A null issue hides the line entirely. Otherwise the year and issue fill the
			// formatter resource.
			if (issue != null) {
				view.setVisibility(View.VISIBLE);
				view.setText(String.format(getResources().getString(R.string.text_year_issue_formatter1)
						, detailData.getYear(), issue));
			} else {
				view.setVisibility(View.GONE);
			}

			// description
			TextView tvDescription = (TextView)mRootView.findViewById(R.id.description);

			String	description	= detailData.getDescription();
			if (description != null) {
				String descriptionEx;
				// Removes a leading three-character "<正>" marker. Shorter or different
				// descriptions are kept as they are.
				if (description.length() >= 3) {
					String test = description.substring(0, 3);
					if (test.equals("<正>")) {
						descriptionEx = description.substring(3);
					} else {
						descriptionEx = description; 
					}
				} else {
					descriptionEx = description; 
				}
				
				tvDescription.setVisibility(View.VISIBLE);
				// Six leading spaces indent the first line of the description.
				tvDescription.setText("      " + descriptionEx);
			} else {
				tvDescription.setVisibility(View.GONE);
			}	
		}else {
					
			// 刷新布局，显示webview
			mRootView.findViewById(R.id.scrollView1).invalidate();
			WebView web = (WebView)mRootView.findViewById(R.id.referencebook_webview);
			
			web.setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.detail_document_info).setVisibility(View.GONE);
			mRootView.findViewById(R.id.pinglun_layout).setVisibility(View.GONE);
			mRootView.findViewById(R.id.favorites_btn).setVisibility(View.GONE);
			mRootView.findViewById(R.id.download_btn).setVisibility(View.GONE);
			mRootView.findViewById(R.id.read_btn).setVisibility(View.GONE);		
			String data = detailData.getFulltext();
			
			// clearCache(false) drops the in-memory cache only, and clearView blanks the old page
			// before the new HTML loads with no base URL.
			web.clearCache(false);
			web.clearView();
			web.loadDataWithBaseURL (null, data, "text/html","UTF-8", null);}
	}
	/**
	 * Stores the record and listener and draws at once, so the view must already exist. setData
	 * only stores them, leaving the drawing to onCreateView's refresh.
	 */
	public void initial(CnkiServerData data, DocumentViewFragmentListener listener) {
		detailData = data;
		mListener = listener;
		refresh();
	}
	
	public void setData(CnkiServerData data, DocumentViewFragmentListener listener) {
		detailData = data;
		mListener = listener;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		resetView();
	}

	/**
	 * Implemented by the host. backToLast calls onBackToLast when the detail view is left.
	 */
	public interface DocumentViewFragmentListener {
		public void onRead();
		public void onBackToLast();
	};
}
