// GUI minimap vertex stage (placeholder: every family draws nothing)
int egFamily = 0;
vec2 anchor = vec2(0.0);
vec2 offset = vec2(0.0);
if (egFamily != 0) {
    gl_Position = vec4(2.0, 2.0, 2.0, 1.0);
} else if (egFamily == 1) {
    offset = anchor;
} else if (egFamily == 2) {
    offset = anchor;
}
