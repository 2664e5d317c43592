#!/bin/bash
# Compare the ids of the first commit's R.java (src/main/r-reference/R.java) with the R.java aapt generated.
# usage: tools/check-r-ids.sh shipped/R.java generated/R.java ; exit 1 on a missing or different id.
# attr ids are left out: aapt (v1) gives attr the first type id (0x7f01), so 0x7f03.... can't be pinned.
flat() { awk '/class [a-z]+ *\{/{match($0,/class [a-z]+/); t=substr($0,RSTART+6,RLENGTH-6)}
              /static (final )?int [A-Za-z0-9_]+ *= *(0x|[0-9])/{gsub(/[ ;]/,""); sub(/.*int/,""); print t"/"$0}' "$1" | grep -v '^attr/' | sort; }
bad=$(comm -23 <(flat "$1") <(flat "$2"))
if [ -n "$bad" ]; then echo "$bad" | sed 's/^/shipped id not matched: /'; exit 1; fi
echo "check-r-ids: all $(flat "$1" | wc -l) shipped ids match"
