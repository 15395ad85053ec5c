/*
 * Generic envelope for every server reply, holding a status, a message and a typed payload. Both
 * checks treat status 1 as success.
 */
package mts.beecoded.domaingame.retrofit;

import android.content.Context;
import android.widget.Toast;

import java.io.Serializable;

public class BaseResponse<T> implements Serializable {
    private int status;
    private String message;
    private T data;

    public int getStatus() {
        return status;
    }

    public String getStatus_message() {
        return message;
    }

    public T getResults() {
        return data;
    }

    /**
     * A status other than 1 with no message counts as not failed and shows no toast.
     */
    public boolean isFailure(Context context) {
        if (message != null && status != 1) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    public boolean isSucces() {
        if(status == 1 && data != null ||
                status == 1 && "ok".equals(message)){
            return true;
        }
        return false;
    }
}
