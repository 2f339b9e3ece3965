/*
 * Immutable record holding an approval flag, the reviewer users and a label for the landscape
 * item.
 */
package com.garravan.irt.common.model.devops;

import com.garravan.irt.common.model.projection.UserInfo;

import java.util.List;

public record LandscapeApprovalConfig(boolean requireApproval, List<UserInfo> reviewers, String landscapeItemLabel) {
}
