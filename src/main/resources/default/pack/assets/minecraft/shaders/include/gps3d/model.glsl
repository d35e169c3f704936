// GPS arrow model (placeholder: no model)
vec3 enoGpsArrowModel(int vertex) {
    return vec3(0.0);
}
