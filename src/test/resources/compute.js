function get_version() { return 1; }
function compute(context, value) { return value + '!'; }
