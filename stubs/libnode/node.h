// Stand-in header for nodejs-mobile's libnode: only node::Start, which native-lib calls.
#pragma once

namespace node {
int Start(int argc, char *argv[]);
}
