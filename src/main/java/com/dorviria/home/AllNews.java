package com.dorviria.home;

import com.dorviria.wy93sy.R;

/**
 * News article list (资讯 class 1): the list of AllAction in the allnews layout. AllGonggao is the
 * same list of another class.
 */
public class AllNews extends AllAction {

    public AllNews() {
        classId = 1;
        layoutId = R.layout.allnews;
        listId = R.id.news_pull_refresh_list;
        nonetId = R.id.all_news_nonet_layout;
    }
}
