// Stand-in for the video SDK's downloadable resource entry.
package com.duanqu.qupai.bean;

public class ResourceItem {
    public long id;
    public String url;
}
