// Stand-in for nodejs-mobile's libnode, which cannot run inside a JVM. node::Start runs the
// machine's `node` program with the same arguments as a child process and returns its exit code
// once it ends. The child ends with the JVM, and its standard output goes to standard error,
// since surefire uses the forked JVM's standard output as its channel.
#include "node.h"

#include <cerrno>
#include <csignal>
#include <vector>
#include <sys/prctl.h>
#include <sys/wait.h>
#include <unistd.h>

namespace node {

int Start(int argc, char *argv[]) {
    std::vector<char *> args(argv, argv + argc);
    args.push_back(nullptr);
    pid_t parent = getpid();
    pid_t pid = fork();
    if (pid == 0) {
        prctl(PR_SET_PDEATHSIG, SIGKILL);
        if (getppid() != parent) _exit(1);
        dup2(STDERR_FILENO, STDOUT_FILENO);
        execvp("node", args.data());
        _exit(127);
    }
    if (pid < 0) return -1;
    int status;
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR) return -1;
    }
    return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}

}  // namespace node
