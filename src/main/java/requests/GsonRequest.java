package requests;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;

import app.network.CachedResult;
import app.util.AppUtils;

import java.lang.reflect.Type;

/**
 * A request whose JSON answer is read with the app's Gson into a class or a generic type.
 */
public class GsonRequest<T> extends BaseRequest<T> {

    private final Type type;

    public GsonRequest(Class<T> clazz, int method, String url, String body, Response.Listener<CachedResult<T>> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
        this.type = clazz;
    }

    /**
     * For generic results such as lists: the token's type must be T.
     */
    public GsonRequest(TypeToken<?> typeToken, int method, String url, String body, Response.Listener<CachedResult<T>> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
        this.type = typeToken.getType();
    }

    public GsonRequest(Class<T> clazz, int method, String url, Response.Listener<CachedResult<T>> listener, Response.ErrorListener errorListener) {
        this(clazz, method, url, null, listener, errorListener);
    }

    @Override
    protected T parse(String json) {
        return AppUtils.getGson().fromJson(json, type);
    }
}
