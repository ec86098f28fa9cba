/*
 * Advanced-search input screen that hosts a ListLayout of conditions, an optional type spinner,
 * and buttons to add a condition, remove one and search. setData must be called after
 * onCreateView, because it reads mRootView. readData copies the on-screen input into the condition
 * set through readDataEx. The search button hands readData's result code to the
 * SeniorSearchViewListener.
 */
package com.drarorel.android.customwidget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarorel.android.cajviewercloud.R;
import com.drarorel.android.data.server.CnkiServerDataSearchCondition;
import com.drarorel.android.data.server.CnkiServerDataSearchConditionSet;
import com.drarorel.android.util.GeneralUtil;
import com.drarorel.android.view.MySpinner;

/**
 * 高级搜索条件输入控件
 */
public class SeniorSearchFragment extends Fragment implements View.OnClickListener {
    // ========================================================================
    // Constants
    // ========================================================================
    /**
     * 工作模式:不包含variable type列表
     */
    public static final int MODE_NOT_CONTAIN_TYPE = 0;
    /**
     * 工作模式:包含variable type列表
     */
    public static final int MODE_CONTAIN_TYPE = 1;
    SeniorSearchViewListener mListener;
    private static final String TAG = "SeniorSearchView";
    // ========================================================================
    // Data Member
    // ========================================================================

    // 运行时上下文
    private Context mContext;
    private CnkiServerDataSearchConditionSet mData;// 条件数据集合
    private int mode;// 工作模式
    private View mRootView;
    // ========================================================================
    // methods override
    // ========================================================================

    /**
     * 初始化SeniorSearchView
     * @param context 运行时上下文
     * @param data 条件数据集合
     * @param mode 工作模式 
     */
    public void setData(Context context, CnkiServerDataSearchConditionSet data, int mode)
    {
        mContext = context;
        mData = data;
        ListLayout list = (ListLayout) mRootView.findViewById(R.id.list_conditions);
        // The list always runs in modify mode, whatever this fragment's mode is, so stored values
        // appear in the fields.
        list.initial(mData, ListLayout.MODE_MODIFY);
        this.mode = mode;
        MySpinner sp = (MySpinner)mRootView.findViewById(R.id.search_typeid_select_spinner);
        switch (mode) {
        case MODE_NOT_CONTAIN_TYPE:
            sp.setVisibility(View.GONE);
            break;
        case MODE_CONTAIN_TYPE:
            // The stored type id is used directly as the spinner position; in the other mode the
            // spinner is hidden instead.
            sp.setSelection(mData.getTypeId());
            break;
        }
    }
    
    /**
     * 读取输入的条件
     * @return 读取结果
     */
    public int readData()
    {
        ListLayout list = (ListLayout)mRootView.findViewById(R.id.list_conditions);
        // The type id is copied only when readDataEx returns 0 and the type spinner is in use. Any
        // result code is returned unchanged.
        int result = mData.readDataEx(list);
        if(result==0 && mode == MODE_CONTAIN_TYPE)
        {
            MySpinner sp = (MySpinner)mRootView.findViewById(R.id.search_typeid_select_spinner);
            mData.setTypeId(sp.getCurId());
        }
        
        return result;
    }
    
    private void addField() {
        // Saves what is typed into mData before the set changes; the result code is ignored here.
        this.readData();
        CnkiServerDataSearchCondition item = new CnkiServerDataSearchCondition();
        // 属性项，设置为无
        item.mProperty = 0;

        // The item is added to the data first, so addToLast finds it at the index equal to the
        // current row count.
        mData.add(item);
        ListLayout list = (ListLayout)mRootView.findViewById(R.id.list_conditions);
        list.addToLast();
    }
    
    private void subField() {
        // The data shrinks first, so ListLayout.subFromLast finds no item at the last row's index
        // and removes that row. If the set reports false, neither the data nor the rows change.
        if (mData.subFromLast())
        {
            this.readData();
            ListLayout list = (ListLayout)mRootView.findViewById(R.id.list_conditions);
            list.subFromLast();
        }
    }

    
    // ========================================================================
    // Override method
    // ========================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_senior_search_view, container, false);
        View v = (View)mRootView.findViewById(R.id.search_senior_btn_add);
        v.setOnClickListener(this);
        
        v = (View)mRootView.findViewById(R.id.search_senior_btn_sub);
        v.setOnClickListener(this);
        
        v = (View)mRootView.findViewById(R.id.search_senior_btn_search);
        v.setOnClickListener(this);
        return mRootView;
    }
    
    public void notifyDataSetChanged() {
        
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.search_senior_btn_add:
            v.setEnabled(false);
            addField();
            v.setEnabled(true);
            break;
        case R.id.search_senior_btn_sub:
            v.setEnabled(false);
            subField();
            v.setEnabled(true);
            break;
            
        case R.id.search_senior_btn_search: {
            // Hides the soft keyboard from whichever view holds focus before searching.
            View view = mRootView.findFocus();
            if (view != null) {
                GeneralUtil.CloseSoftInput(getActivity().getApplicationContext(), view);
            }
            
            // The listener must have been set through setOnSeniorSearchViewListener; it receives
            // readData's code, which is 0 when the input was read without error.
            mListener.search(readData());
        }
            break;
        }
    }
    
    public void setOnSeniorSearchViewListener(SeniorSearchViewListener listener) {
        mListener = listener;
    }
    
    public interface SeniorSearchViewListener {
        void search(int result);
    }
}
