/*
 * Holds one CPI function library record. Its equality and hash code use only the two OID fields.
 * The library name, Java package, class name, file name and file path come from a tracked object
 * name through parseName, and stay null until it is called. The raw payload is left out of JSON
 * and toString. Function and UDFParam describe each library function and its parameters.
 */
package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
public class CpiFunctionLibraryEntity {

    /*
        Tracked object name format: <function libraries name>|<package>/<class name>.<extension>
        It is parsed into the payload file path and name.
     */

    private static final Pattern CPI_FUN_LIB_NAME_PATTERN = Pattern.compile("^(.*?)\\|(.*?)\\/(.*?)\\.(.*)$");

    /**
     * Two entities with equal oid and functionLibrariesOid are equal even when their payload,
     * names or functions differ.
     */
    @EqualsAndHashCode.Include
    private String oid;
    @EqualsAndHashCode.Include
    private String functionLibrariesOid;
    private String cpiPackageName;
    private String functionLibrariesName;
    private String javaPackageName;
    private String javaClassName;
    private String fileName;
    private String filePath;
    @JsonIgnore
    @ToString.Exclude
    private byte[] payload;
    @JsonIgnore
    private List<Function> functions;

    /**
     * Creates the list on first access, so callers never get null and can add to the returned live
     * list.
     */
    public List<Function> getFunctions() {
        if (functions == null) {
            functions = new ArrayList<>();
        }
        return functions;
    }

    public void parseName(String trackedObjectName) {
        Matcher matcher = CPI_FUN_LIB_NAME_PATTERN.matcher(trackedObjectName);
        // The pattern is anchored, so find succeeds only when the whole name matches, for example
        // when it lacks '|', '/' or '.'; a failed match throws and leaves every field unchanged.
        if (!matcher.find()) {
            throw new IllegalArgumentException(
                String.format("Can't parse CPI_FUNC_LIB name %s", trackedObjectName)
            );
        }
        String functionLibrariesName = matcher.group(1);
        String packageName = matcher.group(2);
        String className = matcher.group(3);
        String extension = matcher.group(4);

        this.functionLibrariesName = functionLibrariesName;
        this.javaPackageName = packageName;
        this.javaClassName = className;

        // For "Lib|pkg/Util.groovy" this yields fileName "Util.groovy" and filePath
        // "src/main/groovy/pkg", so the extension also picks the source folder.
        this.fileName = String.format("%s.%s", className, extension);
        this.filePath = String.format("src/main/%s/%s", extension, packageName);
    }

    @Getter
    @Setter
    @ToString
    public static class Function {

        private String cpiFunctionLibrariesName;
        private String javaClassName;
        private String javaFunctionName;
        private String category;
        private String title;
        private String executionType;
        private String key;
        private List<UDFParam> params;

        /**
         * Joins category and title with '.'; an unset part appears as "null".
         */
        public String getFname() {
            return String.format("%s.%s", category, title);
        }

        /**
         * Joins the library name and the Java class name with '$'.
         */
        public String getFns() {
            return String.format("%s$%s", cpiFunctionLibrariesName, javaClassName);
        }

        public List<UDFParam> getParams() {
            if (params == null) {
                params = new ArrayList<>();
            }
            return params;
        }
    }

    @Getter
    @Setter
    @ToString
    public static class UDFParam {
        private String paramCategory;
        private String title;
        private String paramName;
        private String paramType;
    }

}
