/*
 * Carries attribution values (ad group, campaign, creative, network and OS name) as an immutable
 * object and can render them as JSON. Callers fill a Builder through chained setters and call
 * build, which copies the builder's fields into the final fields. They then call toJSON on the
 * result.
 */
package com.renratia.tracking;

import com.renratia.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustProperties {

    private static final String TAG = AdjustProperties.class.getSimpleName();

    private final String adgroup;
    private final String campaign;
    private final String creative;
    private final String network;
    private final String osName;

    private AdjustProperties(final AdjustProperties.Builder builder) {
        this.adgroup = builder.adgroup;
        this.campaign = builder.campaign;
        this.creative = builder.creative;
        this.network = builder.network;
        this.osName = builder.osName;
    }

    public static class Builder {

        private String adgroup;
        private String campaign;
        private String creative;
        private String network;
        private String osName;

        /**
         * Every field starts as an empty string, so a property that is never set is written as ""
         * rather than left out. A setter given null replaces that default, and org.json's put then
         * drops the key.
         */
        public Builder() {
            this.adgroup = "";
            this.campaign = "";
            this.creative = "";
            this.network = "";
            this.osName = "";
        }

        public Builder adgroup(final String adgroup) {
            this.adgroup = adgroup;
            return this;
        }

        public AdjustProperties build() {
            return new AdjustProperties(this);
        }

        public Builder campaign(final String campaign) {
            this.campaign = campaign;
            return this;
        }

        public Builder creative(final String creative) {
            this.creative = creative;
            return this;
        }

        public Builder network(final String network) {
            this.network = network;
            return this;
        }

        public Builder osName(final String osName) {
            this.osName = osName;
            return this;
        }
    }


    /**
     * Writes only the keys Adgroup, Campaign, Creative and Network. If JSONObject throws, the
     * error is logged and null is returned, so callers must handle a null result.
     */
    public String toJSON() {
        String json = null;
        try {
            json = new JSONObject()
                    .put("Adgroup", adgroup)
                    .put("Campaign", campaign)
                    .put("Creative", creative)
                    .put("Network", network)
                    .toString();
        } catch (JSONException e) {
            Logging.logError(TAG, "Exception while writing AdjustProperties to JSON", e);
        }

        return json;
    }
}
