// Stand-in for the DRM fork's upstream.OkHttpDataSource (ExoPlayer's okhttp extension is not
// served): an ExoPlayer HttpDataSource whose requests okhttp3 makes through the Call.Factory given.
package tv.danmaku.ijk.media.drm.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class OkHttpDataSource extends BaseDataSource implements com.google.android.exoplayer2.upstream.HttpDataSource {

    public static final class Factory implements HttpDataSource.Factory {
        private final Call.Factory mCallFactory;
        private final Map<String, String> mDefaultRequestProperties = new HashMap<>();
        private String mUserAgent;

        public Factory(Call.Factory callFactory) {
            mCallFactory = callFactory;
        }

        public Factory setUserAgent(String userAgent) {
            mUserAgent = userAgent;
            return this;
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            mDefaultRequestProperties.clear();
            mDefaultRequestProperties.putAll(defaultRequestProperties);
            return this;
        }

        @Override
        public OkHttpDataSource createDataSource() {
            return new OkHttpDataSource(mCallFactory, mUserAgent, mDefaultRequestProperties);
        }
    }

    private final Call.Factory mCallFactory;
    private final String mUserAgent;
    private final Map<String, String> mRequestProperties;
    private Response mResponse;
    private InputStream mStream;
    private long mBytesToRead;
    private long mBytesRead;
    private boolean mOpened;

    private OkHttpDataSource(Call.Factory callFactory, String userAgent, Map<String, String> defaultRequestProperties) {
        super(true);
        mCallFactory = callFactory;
        mUserAgent = userAgent;
        mRequestProperties = new HashMap<>(defaultRequestProperties);
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        transferInitializing(dataSpec);
        Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
        Map<String, String> headers = new HashMap<>(mRequestProperties);
        headers.putAll(dataSpec.httpRequestHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) request.header(header.getKey(), header.getValue());
        // Unlike ExoPlayer's OkHttpDataSource, this stub never adds an Accept-Encoding: identity
        // header; ExoPlayer's adds it unless the DataSpec allows gzip.
        if (mUserAgent != null) request.header("User-Agent", mUserAgent);
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            request.header("Range", "bytes=" + dataSpec.position + "-"
                    + (dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1)));
        }
        byte[] body = dataSpec.httpBody;
        boolean post = dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST;
        request.method(dataSpec.getHttpMethodString(),
                body != null ? RequestBody.create(body) : post ? RequestBody.create(new byte[0]) : null);
        try {
            mResponse = mCallFactory.newCall(request.build()).execute();
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        // Any status outside 2xx throws here, with a null cause. ExoPlayer's OkHttpDataSource
        // treats a 416 whose position equals the document size as an open with zero length, and
        // gives any other 416 a cause marking the position as out of range.
        if (!mResponse.isSuccessful()) {
            byte[] errorBody;
            try {
                errorBody = mResponse.body().bytes();
            } catch (IOException e) {
                errorBody = new byte[0];
            }
            Map<String, List<String>> responseHeaders = mResponse.headers().toMultimap();
            int code = mResponse.code();
            String message = mResponse.message();
            closeResponse();
            throw new InvalidResponseCodeException(code, message, null, responseHeaders, dataSpec, errorBody);
        }
        // If the server ignores the Range header and answers 200 with the whole body, this stub
        // reads from byte 0 as though it were the requested position. ExoPlayer's OkHttpDataSource
        // skips the first position bytes in that case.
        mStream = mResponse.body().byteStream();
        long contentLength = mResponse.body().contentLength();
        mBytesToRead = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : contentLength >= 0 ? contentLength : C.LENGTH_UNSET;
        mBytesRead = 0;
        mOpened = true;
        transferStarted(dataSpec);
        return mBytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        if (length == 0) return 0;
        if (mBytesToRead != C.LENGTH_UNSET) {
            if (mBytesRead == mBytesToRead) return C.RESULT_END_OF_INPUT;
            length = (int) Math.min(length, mBytesToRead - mBytesRead);
        }
        int read;
        try {
            read = mStream.read(buffer, offset, length);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    HttpDataSourceException.TYPE_READ);
        }
        if (read == -1) return C.RESULT_END_OF_INPUT;
        mBytesRead += read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return mResponse == null ? null : Uri.parse(mResponse.request().url().toString());
    }

    @Override
    public int getResponseCode() {
        return mResponse == null ? -1 : mResponse.code();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return mResponse == null ? Collections.emptyMap() : mResponse.headers().toMultimap();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        mRequestProperties.put(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        mRequestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        mRequestProperties.clear();
    }

    @Override
    public void close() {
        if (mOpened) {
            mOpened = false;
            transferEnded();
        }
        closeResponse();
    }

    private void closeResponse() {
        if (mResponse != null) {
            mResponse.close();
            mResponse = null;
        }
        mStream = null;
    }
}
