/*
 * Declares no fields or methods, so only its type name carries meaning.
 */
package com.belmevo.app;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class QuanemexApplication_ComponentTreeDeps {
}
