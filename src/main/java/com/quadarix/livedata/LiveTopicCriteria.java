/*
 * Builds subscription criteria step by step: the nested builder takes the required data set id up
 * front, collects optional building, floor, location and domain type through chained setters, and
 * build() passes all five to the topic constructor unchanged.
 */
package com.quadarix.livedata;

/**
 * Topic criteria for subscribing: the parts left unset match any value.
 */
public class LiveTopicCriteria extends MPLiveTopic {

    private LiveTopicCriteria(Builder builder) {
        // Parts never set stay null, and MPLiveTopic.toTopicString turns null or empty parts into
        // "+", so a builder given only "ds" yields "ds/+/+/+/+".
        super(builder.dataSetId, builder.buildingId, builder.floorId, builder.locationId, builder.domainType);
    }

    public static Builder getBuilder(String dataSetId) {
        return new Builder(dataSetId);
    }

    public static class Builder {
        private final String dataSetId;
        private String buildingId;
        private String floorId;
        private String locationId;
        private String domainType;

        Builder(String dataSetId) {
            this.dataSetId = dataSetId;
        }

        public Builder setBuildingId(String buildingId) {
            this.buildingId = buildingId;
            return this;
        }

        public Builder setFloorId(String floorId) {
            this.floorId = floorId;
            return this;
        }

        public Builder setLocationId(String locationId) {
            this.locationId = locationId;
            return this;
        }

        public Builder setDomainType(String domainType) {
            this.domainType = domainType;
            return this;
        }

        public LiveTopicCriteria build() {
            return new LiveTopicCriteria(this);
        }
    }
}
