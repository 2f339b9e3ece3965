package com.garravan.irt.changetracking;

import org.springframework.stereotype.Service;

/**
 * Handed to the licence service by OnPremiseLicenseService; no code in the build calls a member of
 * it yet, so it has none.
 */
@Service
public class TrackedObjectsHierarchyService {
}
