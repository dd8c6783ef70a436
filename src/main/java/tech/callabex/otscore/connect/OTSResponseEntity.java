package tech.callabex.otscore.connect;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Holds the outcome of one request made through RestConnect: a response, which may carry a 4xx or
 * 5xx status, or a throwable when the exchange itself failed. The accessors below return null when
 * no response was received.
 */
public class OTSResponseEntity {

    public ResponseEntity responseEntity;
    public Throwable throwable;

    /**
     * On error the throwable is set and<br>
     * the response entity is null.
     */
    public ResponseEntity getResponseEntity() {
        return responseEntity;
    }

    public void setResponseEntity(ResponseEntity responseEntity) {
        this.responseEntity = responseEntity;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    /**
     * Return the HTTP status code.
     *
     * @return if responseEntity or statuscode is null, returns null
     */
    public HttpStatus getStatusCode() {
        if (responseEntity != null && responseEntity.getStatusCode() != null) {
            return responseEntity.getStatusCode();
        }

        return null;
    }

    /**
     * Return the entity body, may be <code>null</code>.
     *
     * @return returns null if ResponseEntity is null
     */
    public Object getBody() {
        if (responseEntity != null) {
            return responseEntity.getBody();
        }

        return null;
    }
}
