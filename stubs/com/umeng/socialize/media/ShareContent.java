// Stand-in for a Umeng share content: the text, link and image for one platform.
package com.umeng.socialize.media;

public class ShareContent {
    public String title;
    public String url;
    public String description;
    public UMImage image;

    public void a(String title) {
        this.title = title;
    }

    public void b(String url) {
        this.url = url;
    }

    public void c(String description) {
        this.description = description;
    }

    public void a(UMImage image) {
        this.image = image;
    }
}
