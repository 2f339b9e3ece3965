/*
 * Turns the parsed data of one user-defined function into the text of a Groovy function. It takes
 * the result-list parameter from the arguments, picks the return type and parameter types from it,
 * and appends a MappingContext parameter. UserDefinedFunctionParser calls build once per function
 * and joins the results into one script.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a PI user-defined function as a Groovy function of a CPI message mapping. A function with
 * a result list takes its arguments as arrays and writes to an Output named like the result list;
 * the others return a String. The mapping context comes last, named "container" as the PI body
 * knows it, so the Java body is kept as it is.
 */
public class FunctionBuilder {

    public String build(FunctionData functionData) {
        // When more than one parameter has type "1", the last one wins; with none, the function
        // returns a String.
        String resultList = null;
        for (FunctionData.FunctionParameter parameter : functionData.getFunctionParameters()) {
            if ("1".equals(parameter.getType())) {
                resultList = parameter.getArgumentName();
            }
        }
        List<String> parameters = new ArrayList<>();
        for (FunctionData.FunctionParameter parameter : functionData.getFunctionParameters()) {
            if ("0".equals(parameter.getType())) {
                // Parameters of any type other than "0", "1" or "2" are left out of the signature.
                parameters.add(String.format(resultList == null ? "String %s" : "String[] %s", parameter.getArgumentName()));
            } else if ("2".equals(parameter.getType())) {
                parameters.add("String " + parameter.getArgumentName());
            }
        }
        if (resultList != null) {
            parameters.add("Output " + resultList);
        }
        parameters.add("MappingContext container");
        // Example: name "concat", parameters a(0) and b(0) gives "def String concat(String a,
        // String b, MappingContext container)"; parameters a(0), res(1) and p(2) give "def void
        // concat(String[] a, String p, Output res, MappingContext container)". The body is
        // stripped and placed on its own lines inside braces.
        return String.format("def %s %s(%s) {%n%s%n}%n", resultList == null ? "String" : "void", functionData.getFunctionName(),
            String.join(", ", parameters), functionData.getImplementation().strip());
    }
}
