package com.garravan.irt.rest.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * fileName is resolved inside the logs folder, in the same form as FileNode.fullName.
 */
@ToString
@Getter
@Setter
public class DownloadLogsRequest {

    // can be directory or file
    private String fileName;
}
