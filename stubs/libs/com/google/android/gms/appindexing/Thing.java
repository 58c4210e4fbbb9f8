/*
 * Stand-in for App Indexing's Thing (com.google.android.gms.appindexing), which no registry serves:
 * the page that an Action is about.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {

    final String name;
    final String description;
    final Uri url;

    Thing(Builder builder) {
        name = builder.name;
        description = builder.description;
        url = builder.url;
    }

    public static class Builder {
        private String name;
        private String description;
        private Uri url;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setUrl(Uri url) {
            this.url = url;
            return this;
        }

        public Thing build() {
            return new Thing(this);
        }
    }
}
