/*
 * Two pattern lists that block transports. commonCriteria always applies, and
 * denyIfObjectExistsCriteria applies only when the target already holds the object. Each list
 * carries its own CriteriaType tag.
 */
package com.garravan.irt.common.model.devops;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Object name patterns (regular expressions) of objects that must not be transported: always
 * (common criteria) or only when the object already exists on the target.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TransportDenyingRules implements Serializable {

    /**
     * Initialized here, so a new instance always has both criteria, each with its type set and an
     * empty pattern list.
     */
    private Criteria commonCriteria = new Criteria(CriteriaType.COMMON);
    private Criteria denyIfObjectExistsCriteria = new Criteria(CriteriaType.DENY_IF_OBJECT_EXISTS);

    public enum CriteriaType {
        COMMON,
        DENY_IF_OBJECT_EXISTS
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @ToString
    public static class Criteria implements Serializable {

        private CriteriaType criteriaType;
        private List<String> objectNamePatterns = new ArrayList<>();

        /**
         * Used by the field initializers to tag each criteria with its kind; the no-args
         * constructor leaves the type null.
         */
        public Criteria(CriteriaType criteriaType) {
            this.criteriaType = criteriaType;
        }
    }
}
