/*
 * Lets admins browse and download the contents of a logs folder resolved against the process
 * working directory. The hierarchy endpoint walks that folder recursively into FileNode trees and
 * returns the top-level entries, dropping empty folders. The download endpoint resolves a
 * requested relative name under the same root and writes it to the response. A name ending in .zip
 * is sent as it is, and anything else is zipped in memory first. Both endpoints start from
 * getLogsRootFolder, which throws IllegalArgumentException when the folder is missing or is not a
 * directory.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.rest.dto.DownloadLogsRequest;
import com.garravan.irt.rest.dto.FileNode;
import com.garravan.irt.rest.dto.ResponseDto;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.zeroturnaround.zip.ZipUtil;

@RestController
@RequestMapping(value = "/api/logs")
@RequiredArgsConstructor
@Slf4j
public class LogsController {

    /**
     * Returns the root's direct children rather than the root itself, each carrying its full
     * subtree. Each node's fullName is its path relative to the logs folder, which is the form
     * download expects back as fileName.
     */
    @GetMapping(path = "/hierarchy")
    @Secured({"ROLE_IRTAdmin"})
    public ResponseDto getLogsHierarchy() {
        log.debug("GET /api/logs/hierarchy");
        File rootFolder = getLogsRootFolder();
        FileNode rootFileNode = buildLogsHierarchy(rootFolder, rootFolder);
        List<FileNode> fileNodes = skipEmptyDirectories(rootFileNode);
        return ResponseDto.create().data(fileNodes);
    }

    /**
     * Writes the bytes straight to the servlet response instead of returning a body, so every
     * header must be added before the output stream is written.
     */
    @PostMapping(value = "/download", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @Secured("ROLE_IRTAdmin")
    public void download(
            @RequestBody DownloadLogsRequest downloadLogsRequest,
            HttpServletResponse httpServletResponse
    ) {
        log.debug("POST /api/logs/download. Request body: {}", downloadLogsRequest);
        try {
            String fileName = downloadLogsRequest.getFileName();
            byte[] payload;
            File rootFolder = getLogsRootFolder();
            File fileOrFolder = getFileOrFolderByName(rootFolder, fileName);
            // The branch depends on the requested name, not on what is on disk. For example,
            // 'archive/old.zip' is sent unchanged and that exact name goes in the header, while
            // 'app' or 'app.log' is zipped and offered as 'app.zip' or 'app.log.zip'.
            if (fileName.endsWith(".zip")) {
                payload = Files.readAllBytes(fileOrFolder.toPath());
                httpServletResponse.addHeader(HttpHeaders.CONTENT_DISPOSITION, String.format("attachment; filename=\"%s\"", fileName));
            } else {
                payload = zipFolderToByteArray(fileOrFolder);
                httpServletResponse.addHeader(HttpHeaders.CONTENT_DISPOSITION, String.format("attachment; filename=\"%s.zip\"", fileName));
            }
            httpServletResponse.addHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM_VALUE);
            IOUtils.write(payload, httpServletResponse.getOutputStream());
        } catch (IOException e) {
            throw new ApplicationException("Can't download logs: ", e);
        }
    }

    private File getLogsRootFolder() {
        // The relative path is resolved against the JVM's working directory, so where the logs are
        // looked for depends on where the process was started.
        File rootFolder = new File("logs");
        if (!rootFolder.exists()) {
            throw new IllegalArgumentException("'logs' folder does not exist");
        }
        if (!rootFolder.isDirectory()) {
            throw new IllegalArgumentException("'logs' is not a folder");
        }
        return rootFolder;
    }

    private File getFileOrFolderByName(File rootFolder, String fileName) {
        // FileUtils.getFile joins the name onto the root without resolving '..'. The containment
        // check below therefore compares normalized absolute paths; for example, 'a/../../x'
        // normalizes to a path outside logs and is rejected.
        File target = FileUtils.getFile(rootFolder, fileName);
        // only entries inside the logs folder may be downloaded
        if (!target.toPath().toAbsolutePath().normalize().startsWith(rootFolder.toPath().toAbsolutePath().normalize())) {
            throw new IllegalArgumentException(String.format("'%s' file does not exist", fileName));
        }
        // A name outside the root and a name that does not exist get the same message, so a caller
        // cannot tell the two cases apart.
        if (!target.exists()) {
            throw new IllegalArgumentException(String.format("'%s' file does not exist", fileName));
        }
        if (!target.isDirectory() && !target.isFile()) {
            throw new IllegalArgumentException(String.format("'%s' is neither a file nor a directory: ", fileName));
        }
        return target;
    }

    /**
     * Recurses depth first with no depth limit. rootFolder stays fixed on every call so that each
     * fullName is relative to it; for example, logs/app/today.log gives name 'today.log' and
     * fullName 'app/today.log'.
     */
    private FileNode buildLogsHierarchy(File rootFolder, File currentFileOrFolder) {
        FileNode fileNode = new FileNode(
                currentFileOrFolder.getName(),
                rootFolder.toPath().relativize(currentFileOrFolder.toPath()).toString(),
                currentFileOrFolder.isDirectory() ? FileNode.FileType.FOLDER : FileNode.FileType.FILE,
                new Date(currentFileOrFolder.lastModified())
        );
        if (currentFileOrFolder.isDirectory()) {
            File[] files = currentFileOrFolder.listFiles();
            // listFiles returns null when the folder cannot be read, and such a folder is kept
            // with no children. Children follow listFiles order, which is not guaranteed to be
            // sorted.
            if (files != null) {
                for (File file : files) {
                    fileNode.addChild(buildLogsHierarchy(rootFolder, file));
                }
            }
        }
        return fileNode;
    }

    /**
     * Keeps files and non-empty folders among the root's direct children only, so an empty folder
     * nested deeper still appears. A folder whose only children are empty folders counts as
     * non-empty.
     */
    private List<FileNode> skipEmptyDirectories(FileNode rootFileNode) {
        return rootFileNode
                .children()
                .stream()
                .filter(
                        fileNode -> fileNode.fileType() == FileNode.FileType.FILE
                                || (fileNode.fileType() == FileNode.FileType.FOLDER && !fileNode.children().isEmpty())
                )
                .toList();
    }

    /**
     * Builds the whole archive in memory before anything is sent, so memory use grows with the
     * size of the requested logs.
     */
    private byte[] zipFolderToByteArray(File fileOrFolder) throws IOException {
        if (fileOrFolder.isDirectory()) {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                ZipUtil.pack(fileOrFolder, baos);
                return baos.toByteArray();
            }
        } else {
            try (
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ZipOutputStream zos = new ZipOutputStream(baos)
            ) {
                // A single file is wrapped in a one-entry archive named after the file; for
                // example, 'app/today.log' yields an archive holding 'today.log'.
                zos.putNextEntry(new ZipEntry(fileOrFolder.getName()));
                Files.copy(fileOrFolder.toPath(), zos);
                zos.closeEntry();
                // finish writes the archive's closing data before the bytes are taken. The streams
                // close only after the return value is computed, so without this call toByteArray
                // would return an incomplete archive.
                zos.finish();
                return baos.toByteArray();
            }

        }
    }
}
