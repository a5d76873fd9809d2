// Stand-in: the platform's sign-in and authorization context. This library only passes it through
// to the post-processors, so the stand-in is an empty type.
package com.zenvatra.rbac;

public class SecurityContext {
}
