// minimap fragment stage (placeholder)
fragColor = vec4(0.0);
