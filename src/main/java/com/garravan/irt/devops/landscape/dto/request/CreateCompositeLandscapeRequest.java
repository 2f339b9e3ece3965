/*
 * Holds what a client sends to create a composite landscape: the fields the controller fills, the
 * name, platform and mode flags, the ordered systems, and the access, approval, execution,
 * replacement, denying, mapping and notification settings. Lists and most rule objects start as
 * new empty instances, so they stay non-null unless a setter replaces them with null. Lombok
 * generates the getters, setters and toString.
 */
package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.util.ReplacementRule;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A composite landscape: its systems in transport order. A binary one is a chain of landscapes of
 * two systems each (each one's target is the next one's source), otherwise it is one landscape of
 * all systems. Id, organization and requester are set by the controller.
 */
@Getter
@Setter
@ToString
public class CreateCompositeLandscapeRequest {

    private String newCompositeLandscapeId;
    private String organizationId;
    private String requestedBy;

    private String name;
    private Platform platform;
    /**
     * True splits the ordered systems into consecutive pairs, so systems A, B, C give the two
     * landscapes A to B and B to C; false gives one landscape holding A, B and C.
     */
    private boolean binary;
    private boolean idempotent;
    private boolean enableReplication;
    /**
     * The position in this list is the transport order, so reordering entries changes which system
     * feeds which.
     */
    private List<System> systems = new ArrayList<>();

    private String fetchExternalTicketsSendMessageRequestId;
    private boolean restrictAccess;
    private List<String> landscapeDeveloperEmails = new ArrayList<>();
    private boolean requireTransportApproval;
    private List<String> transportReviewerEmails = new ArrayList<>();
    private boolean restrictExecution;
    private List<String> transportExecutorEmails = new ArrayList<>();
    private List<ReplacementRule> replacementRules = new ArrayList<>();
    /**
     * Unlike the lists and the other rule objects, this one starts as null when it is not set.
     */
    private TransportDenyingRules transportDenyingRules;
    private ParameterMappingRules commonObjectNameMappingRules = new ParameterMappingRules();
    private Landscape.EmailNotificationConfig emailNotificationConfig = new Landscape.EmailNotificationConfig();

    /**
     * One system (agent) of the composite landscape; reviewers approve transports into it.
     */
    @Getter
    @Setter
    @ToString
    public static class System {
        /**
         * The agent this system stands for; the description names the system for people, as in
         * DEV, QA or PRD.
         */
        private String agentId;
        private String systemDescription;
        /**
         * Starts empty rather than null, like the outer lists.
         */
        private List<String> reviewerEmails = new ArrayList<>();
    }
}
