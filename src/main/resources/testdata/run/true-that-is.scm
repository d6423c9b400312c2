; only #f is false
(if #t 'true 'false)
(if #f 'true 'false)
(if 0 'true 'false)
(if '() 'true 'false)
(if "" 'true 'false)
(not #f)
(not 0)
