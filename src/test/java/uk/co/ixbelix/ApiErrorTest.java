/*
 * Robolectric tests of how API failures become toasts. The http helper builds a RetrofitError from
 * a status, reason and body, with a Gson converter for BaseResponse so the body can be read as the
 * server's error response. The first test passes a network error, a 500 and a 401 to an
 * IxbelixServiceCallback's failure and checks each toast's text and length. The second gives
 * ApiHelper.errorAsToast a network error, a 400 whose body lists errors, and a 500 whose body says
 * it has none.
 */
package uk.co.ixbelix;

import static org.junit.Assert.assertEquals;

import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedString;

import uk.co.ixbelix.api.IxbelixServiceCallback;
import uk.co.ixbelix.api.responses.BaseResponse;
import uk.co.ixbelix.helpers.ApiHelper;

@RunWith(RobolectricTestRunner.class)
public class ApiErrorTest {
    /**
     * This is only the URL recorded in the built errors; nothing connects to it.
     */
    private static final String URL = "http://localhost:8181/config/x";

    private static RetrofitError http(int status, String reason, String body) {
        // The response has no headers, and TypedString hands the body to the converter as text.
        Response response = new Response(URL, status, reason, Collections.<Header>emptyList(), new TypedString(body));
        return RetrofitError.httpError(URL, response, new GsonConverter(new Gson()), BaseResponse.class);
    }

    @Test
    public void aFailedCallToastsRetrofitsMessageAndA401TheSessionExpiry() {
        // A network failure's toast is the IOException's message alone.
        new IxbelixServiceCallback<Object>() { }.failure(RetrofitError.networkError(URL, new IOException("Connection refused")));
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());

        new IxbelixServiceCallback<Object>() { }.failure(http(500, "Server Error", ""));
        // This 500 shows its status and reason joined by a space, in a short toast.
        assertEquals("500 Server Error", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        new IxbelixServiceCallback<Object>() { }.failure(http(401, "Unauthorized", ""));
        assertEquals("Your session has expired. Please login again.", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void errorAsToastShowsTheNetworkErrorTheServersErrorsOrTheDefault() {
        ApiHelper.errorAsToast(RuntimeEnvironment.getApplication(), RetrofitError.networkError(URL, new IOException("down")));
        assertEquals("Network error, please try again.", ShadowToast.getTextOfLatestToast());

        ApiHelper.errorAsToast(RuntimeEnvironment.getApplication(),
                http(400, "Bad Request", "{\"HasErrors\":true,\"Errors\":{\"name\":\"Bad name\",\"size\":\"Too big\"}}"));
        // Each error value is followed by a comma and a space, the last one included, in the order
        // the JSON lists them.
        assertEquals("Bad name, Too big, ", ShadowToast.getTextOfLatestToast());

        ApiHelper.errorAsToast(RuntimeEnvironment.getApplication(), http(500, "Server Error", "{\"HasErrors\":false}"));
        assertEquals("An error has occurred, please try again.", ShadowToast.getTextOfLatestToast());
    }
}
