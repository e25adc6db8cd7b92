/*
 * Holds the data of one HTTP request or response handed to HttpCallbackInterface: original URL,
 * headers and key, a result code, a cache type, and slots for a replacement URL and header. The
 * public fields and the getters read the same values, while the package-private setters write the
 * replacement slots.
 */
package tv.danmaku.ijk.media.momoplayer.cache;

public class WBHttpCallbackInfo
{
    public String mRequestUrl;
    public String mRequestHeader;
    public String mResponseHeader;

    public String mRequestKey;
    public String mNewRequestUrl;
    public String mNewRequestHeader;
    public int mResult;
    int mCachetype;

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }

    String getRequestUrl() {
        return mRequestUrl;
    }
    String getRequestHeader() {
        return mRequestHeader;
    }
    String getRequestKey() {
        return mRequestKey;
    }
    String getResponseString() {
        return mResponseHeader;
    }
    void setNewRequestUrl(String url) {
        mNewRequestUrl = url;
    }
    void setNewRequetsHeader(String header) {
        mNewRequestHeader = header;
    }
    int getCacheType() {
        return mCachetype;
    }
}
