// GPS arrow transport decoder (placeholder: no 3D arrow pose)
float enoGpsArrowPose(vec4 color) {
    return 0.0;
}
