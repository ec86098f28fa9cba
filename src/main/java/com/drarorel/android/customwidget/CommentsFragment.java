/*
 * Shows an article's comments in a list and lets the user write and send one with a star rating.
 * An ArticleComments object must be set through setAticleComments before the view is created,
 * because onCreateView calls initView and refresh, which read it at once. setAticleComments also
 * registers mComentsListener on it. Those callbacks post REFRESH or ADD_COMMENT messages to
 * mHandler, which updates the list and the compose panel on the thread that created the fragment.
 * The back button calls the FragmentListener given to setListener.
 */
package com.drarorel.android.customwidget;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.server.comment.ArticleComments;
import com.drarorel.android.data.server.comment.ArticlePraise;
import com.drarorel.android.util.GeneralUtil;
import com.drarorel.android.view.CommentsListAdapter;

/**
 * 评论列表控件
 */
public class CommentsFragment extends Fragment implements View.OnClickListener {
    
    // ========================================================================
    // 常量
    // ========================================================================
    /**
     * 刷新
     */
    public static final int REFRESH = 0;
    /**
     * 添加评论
     */
    public static final int ADD_COMMENT = 1;
     
    // ========================================================================
    // 数据成员
    // ========================================================================
    private View mRootView;
    /**
     * Shared with CommentsListAdapter, so the list shows whatever this object currently holds.
     */
    ArticleComments mArticleComments = null;
    ArticlePraise mArticlePraise = null;
    FragmentListener mListener;
    
    // ========================================================================
    // Handler
    // ========================================================================
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the handler's thread, so views may be touched here even though the listener
            // callbacks post the messages.
            switch (msg.what) {
            // Only redraws; the new data is already in mArticleComments.
            case REFRESH:
                ListView lv = (ListView) mRootView.findViewById(R.id.comments_list);
                CommentsListAdapter adapter = (CommentsListAdapter)lv.getAdapter();
                adapter.notifyDataSetChanged();
                break;
            case ADD_COMMENT:
                // Re-enables the send button that onClick disabled, whatever the outcome of the
                // send.
                mRootView.findViewById(R.id.comment_send).setEnabled(true);
                // The Boolean boxed by addCommentMsg.
                boolean bResult = (Boolean) msg.obj;
                if (bResult) {
                    // The toast and the button resize are skipped while the fragment has no
                    // activity, but the compose panel is still hidden and the comments are
                    // re-fetched.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.text_send_comment_success), Toast.LENGTH_SHORT).show();
                    }
                    View comment = (View)mRootView.findViewById(R.id.comment_add_btn);
                    ((View)mRootView.findViewById(R.id.comment_write)).setVisibility(View.GONE);
                    if (getActivity() != null) {
                        comment.getLayoutParams().height = (int)getActivity().getResources().getDimensionPixelSize(R.dimen.comment_add_button_height);
                    }
                    //重新获取评论
                    mArticleComments.getNewComment();
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.text_send_comment_failed), Toast.LENGTH_SHORT).show();
                }
                
                break;
            }
        }
    };
    
    /**
     * The last rating picked on the star bar, starting at 0. It is sent with each comment and is
     * not reset afterwards.
     */
    private float mRating = 0;
    
    // ========================================================================
    // override method
    // ========================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_comments, container, false);
        RatingBar star = (RatingBar)mRootView.findViewById(R.id.rating_star);
        star.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                mRating = rating;
            }
        });
        initView();
        refresh();
        return mRootView;
    }
    
    // ========================================================================
    // member functions
    // ========================================================================
    
    /**
     * 初始化界面
     */
    private void initView() {
        // The adapter and this fragment share one ArticleComments object, so later calls to
        // notifyDataSetChanged are enough to show new data.
        CommentsListAdapter commentsAdapter = new CommentsListAdapter(getActivity(), mArticleComments);
        ListView lv = (ListView)mRootView.findViewById(R.id.comments_list);
        lv.setAdapter(commentsAdapter);
        View v = (View)mRootView.findViewById(R.id.comment_add_btn);
        v.setOnClickListener(this);
        v = (View)mRootView.findViewById(R.id.btn_back);
        v.setOnClickListener(this);
        v = (View)mRootView.findViewById(R.id.comment_send);
        v.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_back:
            backToLast();
            break;
        case R.id.comment_add_btn:
            View  comment = (View)mRootView.findViewById(R.id.comment_write);
            ImageView imgArrow = (ImageView)mRootView.findViewById(R.id.up_down_arrow);
            // Toggles the compose panel and swaps the arrow image to match its new state.
            if (comment.getVisibility() == View.VISIBLE) {
                comment.setVisibility(View.GONE);
                imgArrow.setImageResource(R.drawable.general_arrow_up);
            } else {
                comment.setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.comment_edit).setFocusable(true);
                imgArrow.setImageResource(R.drawable.general_right_arrow_down);
            }
            break;
        case R.id.comment_send:
            EditText comments = (EditText)mRootView.findViewById(R.id.comment_edit);
            String strComments = comments.getText().toString();
            // The rating travels as String.valueOf(float), so 3.5 becomes "3.5" and an untouched
            // bar sends "0.0". The button stays disabled until the ADD_COMMENT message arrives.
            mArticleComments.addComments(String.valueOf(mRating), strComments);
            view.setEnabled(false);
            GeneralUtil.CloseSoftInput(getActivity(),comments);
            break;

        }
    }
    
    public void backToLast() {
        // setListener must have been called first.
        mListener.onBackToLast();
    }
    
    public void setListener(FragmentListener mCommentsFragmentListener) {
        this.mListener = mCommentsFragmentListener;
    }
    
    /**
     * Fragment关闭后回调接口，一般回到上一个Fragment
     */
    public interface FragmentListener {
        void onBackToLast();
    }
    
    /**
     * Handler 添加评论
     * @param result 添加的结果
     */
    private void addCommentMsg(boolean result) {
        // Wraps the result as a Message so the handler, not the callback's thread, updates the
        // views.
        Message msg = mHandler.obtainMessage();
        msg.what = ADD_COMMENT;
        msg.obj = result;
        mHandler.sendMessage(msg);
    }
    
    /**
     * Handler 刷新评论列表
     */
    private void refreshMsg() {
        mHandler.sendEmptyMessage(REFRESH);
    }
    
    public void setAticleComments(ArticleComments articleComments) {
        mArticleComments = articleComments;
        mArticleComments.setListener(mComentsListener);
    }
    
    /**
     * The praise object is used only by getPaise.
     */
    public void setAticleComments(ArticleComments articleComments, ArticlePraise articlePraise) {
        mArticleComments = articleComments;
        mArticlePraise = articlePraise;
        mArticleComments.setListener(mComentsListener);
    }
    
    /**
     * Needs both mRootView and mArticleComments, so it can run only after onCreateView with
     * comments already set.
     */
    public void refresh() {
        // Fetches the first page and the count only when nothing is cached; otherwise it just
        // redraws the existing comments.
        if (mArticleComments.size() == 0) {
            mArticleComments.getComments();
            mArticleComments.getCommentsCount();
        }
        ListView lv = (ListView) mRootView.findViewById(R.id.comments_list);
        CommentsListAdapter adapter = (CommentsListAdapter)lv.getAdapter();
        adapter.notifyDataSetChanged();
        
        TextView title = (TextView)mRootView.findViewById(R.id.title);
        // The title is a fixed string resource followed by the article title.
        title.setText(getResources().getString(R.string.text_comments1) + mArticleComments.getTitle());
    }
    
    public void getPaise() {
        mArticlePraise.getPraiseCount();
    }
    
    /**
     * 评论相关事件监听
     */
    private ArticleComments.ComentsListener mComentsListener = new ArticleComments.ComentsListener() {
        @Override
        public void OnGetComments(boolean result) {
            // A failed fetch posts nothing, so the list keeps its previous contents.
            if (result) {
                refreshMsg();
            }
        }
        
        @Override
        public void OnAddComments(boolean result) {
            // Both success and failure are forwarded, because the handler must re-enable the send
            // button in either case.
            addCommentMsg(result);
        }

        @Override
        public void OnGetCommentsCount(int readCountJosn) {
            // The last row asks for the next page only while fewer than the count are loaded.
            refreshMsg();
        }
    };
}
