#!/bin/sh
# Stands in for the outside CAD/CAM program's executable: runs plancadstub.PlanCadStub with the
# launcher's options. PLANCAD_CP names the class path (default: target/classes of this tree).
exec java -cp "${PLANCAD_CP:-$(dirname "$0")/../../target/classes}" plancadstub.PlanCadStub "$@"
