/*
 * Fills a function library entity from its Java source. The payload bytes are decoded as UTF-8 and
 * comments are stripped. Each method header carrying @FunctionLibraryMethod is then matched as a
 * block, and its attributes and @UDFParam parameters are read from that block. Every parsed
 * function is added to the entity's functions, so the entity changes in place and nothing is
 * returned.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.model.mapping.CpiFunctionLibraryEntity;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpiFunctionLibraryParser {

    /**
     * With DOTALL the block may span lines; the lazy match backtracks past parameter-annotation
     * parentheses until one is followed by an optional throws clause and a brace.
     */
    private static final Pattern FUNCTION_BLOCK_PATTERN =
        Pattern.compile("@FunctionLibraryMethod\\(.*?public .*?\\)\\s*(?:throws[^\\{]*)?\\{", Pattern.DOTALL);
    /**
     * Attributes must come in the order category, title, executionType, key; for example, category
     * "Custom", title "concat", executionType "Single Values", key "k1" followed by public String
     * concat( yields those four values and concat.
     */
    private static final Pattern FUNCTION_PATTERN =
        Pattern.compile("@FunctionLibraryMethod\\(\\s*category\\s*=\\s*\"(.*?)\",\\s*title\\s*=\\s*\"(.*?)\",\\s*executionType\\s*=\\s*\"(.*?)\",\\s*key\\s*=\\s*\"(.*?)\"\\s*\\)\\s*public\\s*[^\\s]*\\s*(.*?)\\(");
    /**
     * Group 3 is the parameter type, group 4 the text up to the next whitespace, comma or closing parenthesis.
     */
    private static final Pattern PARAM_PATTERN =
        Pattern.compile("@UDFParam\\(\\s*paramCategory\\s*=\\s*\"(.*?)\",\\s*title\\s*=\\s*\"(.*?)\"\\s*\\)\\s*(\\S+)\\s*(.*?)(?=\\s|,|\\))");


    public void parsePayloadToEnrichCpiFunctionLibraryEntity(CpiFunctionLibraryEntity cpiFunctionLibraryEntity) {
        String javaSource = new String(cpiFunctionLibraryEntity.getPayload(), StandardCharsets.UTF_8);
        javaSource = removeComments(javaSource);
        Matcher functionBlockMatcher = FUNCTION_BLOCK_PATTERN.matcher(javaSource);
        while (functionBlockMatcher.find()) {
            String functionBlock = functionBlockMatcher.group();
            Matcher functionMatcher = FUNCTION_PATTERN.matcher(functionBlock);
            Matcher paramMatcher = PARAM_PATTERN.matcher(functionBlock);
            // A block matched loosely but not strictly, such as attributes in another order,
            // aborts the whole parse.
            if (!functionMatcher.find()) {
                throw new ConversionException(String.format("%s: can't parse functionBlock %s", cpiFunctionLibraryEntity.getJavaClassName(), functionBlock));
            }
            CpiFunctionLibraryEntity.Function function = new CpiFunctionLibraryEntity.Function();
            function.setCpiFunctionLibrariesName(cpiFunctionLibraryEntity.getFunctionLibrariesName());
            function.setJavaClassName(cpiFunctionLibraryEntity.getJavaClassName());
            function.setCategory(functionMatcher.group(1));
            function.setTitle(functionMatcher.group(2));
            function.setExecutionType(functionMatcher.group(3));
            function.setKey(functionMatcher.group(4));
            function.setJavaFunctionName(functionMatcher.group(5));
            while (paramMatcher.find()) {
                CpiFunctionLibraryEntity.UDFParam param = new CpiFunctionLibraryEntity.UDFParam();
                param.setParamCategory(paramMatcher.group(1));
                param.setTitle(paramMatcher.group(2));
                param.setParamType(paramMatcher.group(3));
                param.setParamName(paramMatcher.group(4));
                function.getParams().add(param);
            }
            cpiFunctionLibraryEntity.getFunctions().add(function);
        }
    }

    /**
     * Stripping comments first keeps commented-out annotations from being parsed as functions.
     */
    private static String removeComments(String src) {
        src = src.replaceAll("(?s)/\\*.*?\\*/", "");
        src = src.replaceAll("(?m)//.*?$", "");
        return src;
    }

}
