package com.garravan.irt.service.ide;

import com.garravan.irt.common.dto.ide.GroovyFunction;
import com.garravan.irt.common.exception.ApplicationException;

import groovy.grape.GrabAnnotationTransformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.SourceUnit;

/**
 * Lists the functions of a Groovy script. The script is only parsed (to Groovy's conversion phase):
 * nothing of it runs, no AST transformation either.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class GroovyFunctionsParser {

    /**
     * The script's own functions, in the order written, with their parameter names; the hash is the
     * SHA-256 of "name(parameter,...)". A script that doesn't parse throws ApplicationException with
     * the compiler's message.
     */
    public static List<GroovyFunction> parseGroovyFunctions(String script) {
        CompilerConfiguration compilerConfiguration = new CompilerConfiguration();
        // @Grab's global transformation, which would fetch the jars it names, is left out
        compilerConfiguration.setDisabledGlobalASTTransformations(Set.of(GrabAnnotationTransformation.class.getName()));
        CompilationUnit compilationUnit = new CompilationUnit(compilerConfiguration);
        SourceUnit sourceUnit = compilationUnit.addSource("Script.groovy", script == null ? "" : script);
        try {
            compilationUnit.compile(Phases.CONVERSION);
        } catch (CompilationFailedException ex) {
            throw new ApplicationException("The script can't be parsed: " + ex.getMessage(), ex);
        }
        List<GroovyFunction> functions = new ArrayList<>();
        for (MethodNode method : sourceUnit.getAST().getMethods()) {
            List<String> parameters = Arrays.stream(method.getParameters()).map(Parameter::getName).toList();
            String signature = method.getName() + "(" + String.join(",", parameters) + ")";
            functions.add(new GroovyFunction(method.getName(), parameters, DigestUtils.sha256Hex(signature)));
        }
        return functions;
    }
}
