/*
 * NewsList with the service-point layout, row layout and asset file set before onCreate runs.
 */
package com.norrerix.yd;

/**
 * 服务网点列表：与新闻列表相同，只是布局和数据文件不同
 */
public class ServicePointList extends NewsList {

    public ServicePointList() {
        layout = R.layout.servicepointlist;
        itemLayout = R.layout.servicepoint_item;
        file = "servicepoints.txt";
    }
}
