/*
 * A serializable holder of one object's information along a branch. Array position follows the
 * position of the system in the branch's transport order.
 */
package com.garravan.irt.common.model.devops;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One object followed along a branch of a composite landscape: one entry per system of the branch,
 * in transport order.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ObjectAcrossTheBranchOfCompositeLandscape implements Serializable {

    private TrackedObjectShortInfo[] trackedObjectInfos;
}
